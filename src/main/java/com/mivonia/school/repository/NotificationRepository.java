/*
 * Spring Data JPA reads of a user's Notification rows, either all of them with the highest id
 * first or filtered by the read flag.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.Notification;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface NotificationRepository extends JpaRepository<Notification, Long>{
	
	List<Notification> findByUserIdOrderByIdDesc(long userId);
	List<Notification> findByUserIdAndRead(long userId,boolean read);

}
