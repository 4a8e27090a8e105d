/*
 * Records one like on a vibe: who liked it and when.
 */
package com.mivonia.school.dto;

import lombok.Data;

@Data
public class VibeLikeDto {
    private long vibeId;
    private String likedBy;
    private String likedByName;
    private String createdAt;
}
