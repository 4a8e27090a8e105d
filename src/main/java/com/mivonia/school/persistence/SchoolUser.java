package com.mivonia.school.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * Every user of a school: admin, staff or student, told apart by role. The identifier property is
 * userId; criteria code reaching root.get("id") gets it as the entity's id.
 */
@Data
@Entity
@Table(name = "school_user", schema = "commonschooladm")
public class SchoolUser {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "user_id")
    private Long userId;

    @Column(name = "username", unique = true)
    private String username;

    /**
     * BCrypt hash, never the plain password.
     */
    @Column(name = "password")
    private String password;

    @Column(name = "first_name")
    private String firstName;

    @Column(name = "middle_name")
    private String middleName;

    @Column(name = "last_name")
    private String lastName;

    @Column(name = "email")
    private String email;

    @Column(name = "mobile")
    private String mobile;

    @Column(name = "gender")
    private String gender;

    @Column(name = "date_of_birth")
    private LocalDate dateOfBirth;

    @Column(name = "profile_image", columnDefinition = "TEXT")
    private String profileImage;

    @Column(name = "role")
    private String role;

    @Column(name = "school_id")
    private Long schoolId;

    @Column(name = "registration_number")
    private String registrationNumber;

    @Column(name = "parent_name")
    private String parentName;

    @Column(name = "staff_id")
    private String staffId;

    @Column(name = "position")
    private String position;

    @Column(name = "designation")
    private String designation;

    @Column(name = "subject_id")
    private Long subjectId;

    /**
     * Soft delete clears this flag with a native update.
     */
    @Column(name = "is_active")
    private boolean active;

    /**
     * Filled from the user's access controls at login; not stored.
     */
    @Transient
    private List<HashMap<String, Object>> scopes;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "created_dt")
    private LocalDateTime createdDt;

    @Column(name = "updated_by")
    private String updatedBy;

    @Column(name = "updated_dt")
    private LocalDateTime updatedDt;

    /**
     * First, middle and last name joined by single spaces, skipping null or blank parts; not stored.
     */
    public String getFullName() {
        return Stream.of(firstName, middleName, lastName)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.joining(" "));
    }
}
