/*
 * A JPA entity for one exam result row, keyed by the embedded ExamResultId. It stores the exam
 * name and date, the student's name, the marks and pass marks, and whom the exam was conducted
 * for, with audit columns for creation and update.
 */
package com.mivonia.school.persistence;

import com.mivonia.school.persistence.embedded.ExamResultId;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * One row per student and subject of an exam. Marks and totals are kept as text.
 */
@Data
@Entity
@Table(name = "exam_result", schema = "commonschooladm")
public class ExamResult {

    @EmbeddedId
    private ExamResultId id;

    @Column(name = "exam_name")
    private String examName;

    @Column(name = "exam_date")
    private LocalDateTime examDate;

    @Column(name = "student_name")
    private String studentName;

    /**
     * Held as text, so a string comparison puts "9" after "10"; parse marks and passMarks to
     * numbers before comparing them.
     */
    @Column(name = "marks")
    private String marks;

    @Column(name = "conducted_for")
    private String conductedFor;

    @Column(name = "pass_marks")
    private String passMarks;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "created_dt")
    private LocalDateTime createdDate;

    @Column(name = "updated_by")
    private String updatedBy;

    @Column(name = "updated_dt")
    private LocalDateTime updatedDate;
}
