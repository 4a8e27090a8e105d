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
 * Fees set for a whole section of a standard in one academic year; copied to each student's
 * StudentFees.
 */
@Data
@Entity
@Table(name = "standard_fees", schema = "commonschooladm")
public class StandardFees {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "school_id")
    private long schoolId;

    @Column(name = "standard_id")
    private long standardId;

    @Column(name = "section_id")
    private long sectionId;

    @Column(name = "academic_year")
    private String academicYear;

    /**
     * JSON text of the component name to amount map.
     */
    @Column(name = "components", columnDefinition = "TEXT")
    private String components;

    @Column(name = "academic_fees")
    private String academicFees;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "created_dt")
    private LocalDateTime createdDate;

    @Column(name = "updated_by")
    private String updatedBy;

    @Column(name = "updated_dt")
    private LocalDateTime updatedDate;
}
