/*
 * Key of TimeTable: school, standard, section and academic year, so each section has at most one
 * schedule row per academic year.
 */
package com.mivonia.school.persistence.embedded;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.Data;

@Embeddable
@Data
public class TimeTableId implements Serializable {

    @Column(name = "school_id")
    private Long schoolId;

    @Column(name = "standard_id")
    private Long standardId;

    @Column(name = "section_id")
    private Long sectionId;

    @Column(name = "academic_year")
    private String academicYear;
}
