package com.mivonia.school.dto;

import lombok.Data;

@Data
public class VibeDto {
    private Long id;
    private Long schoolId;
    private String type;
    private String title;
    private String description;
    /**
     * Ids of the uploaded pictures.
     */
    private String[] images;
    private boolean likesEnabled;
    private boolean commentsEnabled;
    /**
     * Primitive counters, so a new vibe starts at 0 likes and comments, never null.
     */
    private long likes;
    private long comments;
    private String createdBy;
    private String createdDate;
    private String updatedBy;
    private String updatedDate;
}
