/*
 * Lists the signed-in user's notifications and marks one or all of them as read through
 * NotificationService. Marking all as read first checks that the userId parameter equals the
 * caller's own id. If not, it throws AuthException, which ExceptionController turns into a 403.
 */
package com.mivonia.school.controller;

import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.NotificationDto;
import com.mivonia.school.exception.AuthException;
import com.mivonia.school.service.NotificationService;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/v1/notification")
@SecurityRequirement(name = "bearerAuth")
public class NotificationController {

    @Autowired
    private NotificationService notificationService;

    @PutMapping("markRead")
    public void markNotificationAsRead(@RequestParam long schoolId, @RequestParam long notificationId) {
        notificationService.markNotificationAsRead(notificationId);
    }

    @PutMapping("markAllRead")
    public void markAllNotificationAsRead(@RequestParam long schoolId, @RequestParam long userId) {
        AuthDto authDto = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        // getId returns an object, so equals compares it with userId boxed to Long. For example,
        // caller 7 asking for userId 9 throws.
        if (!authDto.getId().equals(userId)) {
            // The message names both ids and the caller's username, and becomes the 403 response
            // body.
            throw new AuthException("User id: " + authDto.getId() + " (" + authDto.getUsername() + ") " +
                    "is not eligible to mark the notifications of the user id: " + userId + " as read");
        }
        notificationService.markAllNotificationAsRead(userId);
    }

    @GetMapping
    public List<NotificationDto> getNotifications() {
        AuthDto authDto = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        // Takes no parameters: the list is always the caller's own, keyed by the principal's id.
        return notificationService.getNotifications(authDto.getId());
    }

}
