package com.mivonia.school.dto;

import lombok.Data;

@Data
public class VibeCommentsDto {
    private Long id;
    /**
     * Primitive, like VibeLikeDto's vibeId.
     */
    private long vibeId;
    /**
     * Null for a top-level comment.
     */
    private Long parentCommentId;
    private String description;
    private String addedBy;
    private String addedByName;
    private String createdDate;
}
