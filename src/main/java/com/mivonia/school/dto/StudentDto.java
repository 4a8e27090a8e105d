package com.mivonia.school.dto;

import java.util.HashMap;
import java.util.List;

import lombok.Data;

@Data
public class StudentDto {
    private Long id;
    private String username;
    private String password;
    private String firstName;
    private String middleName;
    private String lastName;
    private String email;
    private String mobile;
    private String gender;
    private String dateOfBirth;
    private String profileImage;
    private String parentName;
    private String registrationNumber;
    private Long schoolId;
    /**
     * Null when the student is not placed in a section; standardId and sectionId are set together.
     */
    private Long standardId;
    private Long sectionId;
    /**
     * Boxed, so a request without it reads null, which a new student takes as active.
     */
    private Boolean active;
    private List<HashMap<String, Object>> scopes;
}
