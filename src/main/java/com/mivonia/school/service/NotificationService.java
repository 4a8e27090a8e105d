/*
 * Stores and reads per-user notifications, converting between NotificationDto and the Notification
 * entity with Mapper. Other services hand batches to addNotifications; a user's list is then read
 * newest first, and entries are marked read one at a time or all at once.
 */
package com.mivonia.school.service;

import com.mivonia.school.dto.NotificationDto;
import com.mivonia.school.persistence.Notification;
import com.mivonia.school.repository.NotificationRepository;
import com.mivonia.school.utils.Mapper;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class NotificationService {

    private NotificationRepository notificationRepo;

    /**
     * Returns DTOs built from the saved entities, so they carry the generated ids.
     */
    public List<NotificationDto> addNotifications(List<NotificationDto> dtos) {
        List<Notification> notifications = dtos.stream().map(dto -> Mapper.toNotification(dto)).toList();
        notifications = notificationRepo.saveAll(notifications);

        return notifications.stream().map(notification -> Mapper.toNotificationDto(notification)).toList();
    }

    public List<NotificationDto> getNotifications(long userId) {
        // Newest first means highest id first, not ordered by createdAt.
        List<Notification> notifications = notificationRepo.findByUserIdOrderByIdDesc(userId);
        return notifications.stream().map(notification -> Mapper.toNotificationDto(notification)).toList();
    }

    public void markNotificationAsRead(long id) {
        // orElseThrow with no supplier throws NoSuchElementException for an unknown id.
        Notification notification = notificationRepo.findById(id).orElseThrow();
        notification.setRead(true);
        notificationRepo.save(notification);
    }

    public void markAllNotificationAsRead(long userId) {
        // Only unread rows are loaded, so rows that are already read are not written again.
        List<Notification> notifications = notificationRepo.findByUserIdAndRead(userId, false);
        notifications.forEach(notification -> notification.setRead(true));
        notificationRepo.saveAll(notifications);
    }
}
