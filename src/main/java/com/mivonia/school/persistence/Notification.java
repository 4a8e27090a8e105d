package com.mivonia.school.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "notification", schema = "commonschooladm")
public class Notification {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "user_id")
    private Long userId;

    /**
     * JSON text of the notification's data map, or a plain message when it could not be written as
     * JSON.
     */
    @Column(name = "data", columnDefinition = "TEXT")
    private String data;

    @Column(name = "is_read")
    private boolean read;
}
