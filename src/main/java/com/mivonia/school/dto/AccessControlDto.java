/*
 * Describes one user's access to a school module for an academic year, limited by lists of
 * standards and sections.
 */
package com.mivonia.school.dto;

import java.util.List;

import lombok.Data;

@Data
public class AccessControlDto {
    private String username;
    private Long schoolId;
    private String moduleName;
    private List<String> standardList;
    private List<String> sectionList;
    private String academicYear;
    /**
     * Lombok names this primitive's getter isActive(), not getActive().
     */
    private boolean active;
    private String addedDate;
    private String addedBy;
    private String updatedDate;
    private String updatedBy;

}
