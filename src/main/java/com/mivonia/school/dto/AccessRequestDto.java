/*
 * Carries an access request over the API with the entity's fields. Dates are strings here, and the
 * standards, sections and notes are lists of strings.
 */
package com.mivonia.school.dto;

import java.util.List;

import lombok.Data;

@Data
public class AccessRequestDto {
    private Long id;
    private String username;
    private Long schoolId;
    private String moduleName;
    private String description;
    private List<String> standardList;
    private List<String> sectionList;
    private List<String> notes;
    private String academicYear;
    private String status;
    private String addedDate;
    private String addedBy;
    private String updatedDate;
    private String updatedBy;
}
