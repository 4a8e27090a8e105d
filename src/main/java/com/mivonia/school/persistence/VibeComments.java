package com.mivonia.school.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * A comment on a vibe; a reply names its parent comment, a top-level comment has none.
 */
@Data
@Entity
@Table(name = "vibe_comments", schema = "commonschooladm")
public class VibeComments {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "vibe_id")
    private long vibeId;

    @Column(name = "parent_comment_id")
    private Long parentCommentId;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    /**
     * Username of the author.
     */
    @Column(name = "added_by")
    private String addedBy;

    @Column(name = "added_by_name")
    private String addedByName;

    @Column(name = "created_dt")
    private LocalDateTime createdDate;
}
