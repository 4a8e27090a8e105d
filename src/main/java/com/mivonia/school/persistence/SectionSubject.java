/*
 * Maps section_subject: which subject a section of a standard studies in one academic year, with
 * the staff member teaching it stored by both id and name, how much of it is covered, its default
 * marks and an active flag.
 */
package com.mivonia.school.persistence;

import com.mivonia.school.persistence.embedded.SectionSubjectId;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * A subject taught in one section of a standard during one academic year, with its staff member.
 */
@Data
@Entity
@Table(name = "section_subject", schema = "commonschooladm")
public class SectionSubject {

    /**
     * Five-part key from SectionSubjectId, so there is one row per school, subject, standard,
     * section and academic year.
     */
    @EmbeddedId
    private SectionSubjectId id;

    @Column(name = "subject_name")
    private String subjectName;

    @Column(name = "staff_id")
    private Long staffId;

    @Column(name = "staff_name")
    private String staffName;

    @Column(name = "percentage_covered")
    private int percentageCovered;

    @Column(name = "subject_default_marks")
    private int subjectDefaultMarks;

    @Column(name = "active_flag")
    private boolean active;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "created_dt")
    private LocalDateTime createdDate;

    @Column(name = "updated_by")
    private String updatedBy;

    @Column(name = "updated_dt")
    private LocalDateTime updatedDate;
}
