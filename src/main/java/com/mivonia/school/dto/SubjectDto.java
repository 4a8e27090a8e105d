/*
 * Holds a subject's details for one school, section, standard and academic year, with its assigned
 * staff, coverage and default marks.
 */
package com.mivonia.school.dto;

import lombok.Data;

@Data
public class SubjectDto {

    /**
     * Primitive, so an unset school id reads as 0, not null.
     */
    private long schoolId;
    private Long sectionId;
    private Long standardId;
    private Long subjectId;
    private String academicYear;
    private boolean active;
    private String subjectName;
    private Long subjectStaffId;
    private String subjectStaffName;
    private int percentCovered;
    private int subjectDefaultMarks;
    private String createdBy;
    private String createdDt;
    private String updatedBy;
    private String updatedDt;

}
