package com.mivonia.school.persistence.embedded;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.time.LocalDate;

import lombok.Data;

/**
 * One attendance sheet: a section of a standard, on one date and session ("AM" or "PM").
 */
@Embeddable
@Data
public class StudentAttendanceId implements Serializable {

    @Column(name = "school_id")
    private Long schoolId;

    @Column(name = "standard_id")
    private Long standardId;

    @Column(name = "section_id")
    private Long sectionId;

    @Column(name = "date")
    private LocalDate date;

    @Column(name = "academic_year_id")
    private String academicYearId;

    @Column(name = "session")
    private String session;
}
