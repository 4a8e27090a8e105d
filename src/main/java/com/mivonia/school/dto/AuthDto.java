package com.mivonia.school.dto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * The logged-in user: returned by login and token refresh, carried in the token claims, and set as
 * the security principal. Ids are boxed Long, so a number read back from a token as Integer is
 * widened on binding and compares equal to the Long values the callers use.
 */
@Data
public class AuthDto {
    private Long id;
    private String username;
    private String password;
    private String firstName;
    private String middleName;
    private String lastName;
    private String email;
    private String role;
    private String profileImage;
    private String mobileNo;
    private String gender;
    private String dateOfBirth;
    private String academicYear;
    private Long schoolId;
    /**
     * One map per active access control: moduleName, and standardList and sectionList as lists of
     * strings.
     */
    private List<HashMap<String, Object>> scopes;
    /**
     * Staff and admins only: one map per linked section, with the keys standardId and sectionId.
     */
    private List<Map<String, Long>> linkedStandardSections;
    private String position;
    private String designation;
    private Long subjectId;
    /**
     * Students only, as are sectionId, rollNo and parentName.
     */
    private Long standardId;
    private Long sectionId;
    private String rollNo;
    private String parentName;
    private String authToken;
    private String refreshToken;
}
