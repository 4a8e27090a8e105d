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
 * One item of a school's public site (about, course, event, ...); info holds the item's DTO as
 * JSON text.
 */
@Data
@Entity
@Table(name = "public_module", schema = "commonschooladm")
public class PublicModule {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "school_id")
    private Long schoolId;

    @Column(name = "category")
    private String category;

    @Column(name = "info", columnDefinition = "TEXT")
    private String info;

    /**
     * Soft delete clears this flag with a native update.
     */
    @Column(name = "active_flag")
    private boolean active;

    @Column(name = "added_date")
    private LocalDateTime addedDate;

    @Column(name = "added_by")
    private String addedBy;

    @Column(name = "updated_date")
    private LocalDateTime updatedDate;

    @Column(name = "updated_by")
    private String updatedBy;
}
