package com.mivonia.school.dto;

import lombok.Data;

@Data
public class SchoolDto {
    private Long id;
    private String schoolName;
    private String schoolLocation;
    private String adminFirstName;
    private String adminMiddleName;
    private String adminLastName;
    private String email;
    private String mobileNumber;
    /**
     * Read only when a school is created, as the password of its admin account; never sent back.
     */
    private String password;
    private String additionalInfo;
    /**
     * The logo image itself as text, kept in the school's SchoolImage.
     */
    private String schoolLogo;
    private String academicYear;
    private String createdBy;
    private String createdDate;
    private String updatedBy;
    private String updatedDate;
}
