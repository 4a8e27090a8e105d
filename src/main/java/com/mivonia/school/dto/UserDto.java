package com.mivonia.school.dto;

import lombok.Data;

/**
 * A short view of a student or staff user, as listed by role. Section fields are set for students
 * only, position and designation for staff only.
 */
@Data
public class UserDto {
    private Long id;
    private String username;
    private String firstName;
    private String middleName;
    private String lastName;
    private String email;
    private String mobile;
    private String gender;
    private String dateOfBirth;
    private String staffId;
    private Long schoolId;
    private Long subjectId;
    private Long standardId;
    private Long sectionId;
    /**
     * A student's roll number in the section, or a staff user's own registration number.
     */
    private String registrationNumber;
    private String parentName;
    private String position;
    private String designation;
    private boolean active;
}
