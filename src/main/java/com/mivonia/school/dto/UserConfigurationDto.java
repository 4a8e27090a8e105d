/*
 * Holds a user's selected module, school, academic year, standard and section, plus audit fields;
 * Lombok @Data supplies accessors, equals, hashCode and toString.
 */
package com.mivonia.school.dto;

import lombok.Data;

@Data
public class UserConfigurationDto {

    private String username;
    private Long schoolId;
    private String moduleName;
    private String academicYear;
    private Long standardId;
    private Long sectionId;
    private boolean active;
    private String addedDate;
    private String addedBy;
    private String updatedDate;
    private String updatedBy;
}
