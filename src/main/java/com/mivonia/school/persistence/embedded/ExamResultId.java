package com.mivonia.school.persistence.embedded;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.Data;

/**
 * One mark of one student in one subject of one exam. Also the key of ProgressReportView, whose
 * native queries filter on exam_id, student_id and academic_year_id.
 */
@Embeddable
@Data
public class ExamResultId implements Serializable {

    @Column(name = "exam_id")
    private Long examId;

    @Column(name = "student_id")
    private Long studentId;

    @Column(name = "subject_id")
    private Long subjectId;

    @Column(name = "school_id")
    private Long schoolId;

    @Column(name = "standard_id")
    private Long standardId;

    @Column(name = "section_id")
    private Long sectionId;

    @Column(name = "academic_year_id")
    private String academicYear;
}
