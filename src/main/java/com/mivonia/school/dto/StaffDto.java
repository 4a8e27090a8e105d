package com.mivonia.school.dto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class StaffDto {
    private Long id;
    private String staffId;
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
    private String position;
    private String designation;
    private Long subjectId;
    private Long schoolId;
    /**
     * Primitive, so Lombok names its getter isActive().
     */
    private boolean active;
    private List<HashMap<String, Object>> scopes;
    /**
     * One map per section the staff member is linked to, with the keys standardId and sectionId.
     */
    private List<Map<String, Long>> linkedStandards;
    private String createdBy;
    private String createdDate;
    private String updatedBy;
    private String updatedDate;
}
