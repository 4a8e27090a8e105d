/*
 * Maps the subject table: one subject name of a school, with an active flag and audit columns,
 * under an id the database assigns on insert.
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

@Data
@Entity
@Table(name = "subject", schema = "commonschooladm")
public class Subject {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "subject_id")
    private Long subjectId;

    /**
     * Primitive long, so an unset school reads as 0, not null.
     */
    @Column(name = "school_id")
    private long schoolId;

    /**
     * The subject's name.
     */
    @Column(name = "subject")
    private String subject;

    /**
     * Primitive boolean: a new instance starts inactive (false) until set.
     */
    @Column(name = "active_flag")
    private boolean active;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "created_dt")
    private LocalDateTime createdDt;

    @Column(name = "updated_by")
    private String updatedBy;

    @Column(name = "updated_dt")
    private LocalDateTime updatedDt;
}
