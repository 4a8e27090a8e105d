/*
 * Maps the vibe table: a titled post of one school with a type, description and images, switches
 * for likes and comments, and running like and comment counts, plus audit columns.
 */
package com.mivonia.school.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Data;

import org.hibernate.annotations.ColumnDefault;

/**
 * A post on the school's feed.
 */
@Data
@Entity
@Table(name = "vibe", schema = "commonschooladm")
public class Vibe {

    /**
     * Assigned by the database on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "school_id")
    private Long schoolId;

    @Column(name = "type")
    private String type;

    @Column(name = "title")
    private String title;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    /**
     * Drive file ids; a text array, also overwritten by a native update.
     */
    @Column(name = "images", columnDefinition = "text[]")
    private String[] images;

    /**
     * Primitive booleans, so a new post has both likes and comments off until they are set.
     */
    @Column(name = "likes_enabled")
    private boolean likesEnabled;

    @Column(name = "comments_enabled")
    private boolean commentsEnabled;

    /**
     * Counters incremented and decremented in SQL, so they start at 0, never null.
     */
    @ColumnDefault("0")
    @Column(name = "likes")
    private long likes;

    /**
     * Same zero default as likes; ColumnDefault only feeds generated schema DDL, while the
     * primitive field itself starts at 0 on a new instance.
     */
    @ColumnDefault("0")
    @Column(name = "comments")
    private long comments;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "created_dt")
    private LocalDateTime createdDate;

    @Column(name = "updated_by")
    private String updatedBy;

    @Column(name = "updated_dt")
    private LocalDateTime updatedDate;
}
