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
 * A student's fees for one academic year; its terms are FeeTerms rows pointing at this id.
 */
@Data
@Entity
@Table(name = "student_fees", schema = "commonschooladm")
public class StudentFees {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "student_id")
    private long studentId;

    @Column(name = "school_id")
    private Long schoolId;

    @Column(name = "academic_year")
    private String academicYear;

    @Column(name = "academic_fees")
    private String academicFees;

    /**
     * JSON text of the component name to amount map.
     */
    @Column(name = "components", columnDefinition = "TEXT")
    private String components;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "created_dt")
    private LocalDateTime createdDate;

    @Column(name = "updated_by")
    private String updatedBy;

    @Column(name = "updated_dt")
    private LocalDateTime updatedDate;
}
