/*
 * Holds a school's public profile content as a CommonPublicModuleDto; Lombok @Data generates its
 * accessors.
 */
package com.mivonia.school.dto;

import lombok.Data;

@Data
public class PublicAboutDto implements CommonPublicModuleDto {
    private Long id;
    private String mission;
    private String vision;
    private String history;
    private int staffCount;
    /**
     * Unlike the int staffCount, this count is kept as text and may be null.
     */
    private String studentCount;
    private String[] achievements;
    private String[] facilities;
    private String[] recognitions;
    private String establishedOn;
    private String schoolLogo;
    private String location;
    private String addedDate;
    private String addedBy;
    private String updatedDate;
    private String updatedBy;
}
