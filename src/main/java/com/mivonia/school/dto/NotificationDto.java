package com.mivonia.school.dto;

import java.util.Map;

import lombok.Data;

@Data
public class NotificationDto {
    private Long id;
    private Long userId;
    /**
     * Stored as JSON text on the entity; its "message" entry is the text shown to the user.
     */
    private Map<String, Object> data;
    /**
     * Lombok names this getter isRead(), and an unset value reads false.
     */
    private boolean read;
}
