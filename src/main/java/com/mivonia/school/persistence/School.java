/*
 * A JPA entity for a school: name, location, contact details, the admin's id and names, extra
 * information, the logo and the file-store folder id, plus audit columns. The logo is a one-to-one
 * SchoolImage joined through the logo column with every cascade type, so persisting, merging or
 * deleting the school does the same to its image. adminId is a plain id, not a mapped relation to
 * the user.
 */
package com.mivonia.school.persistence;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "school", schema = "commonschooladm")
public class School {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "school_name")
    private String schoolName;

    @Column(name = "school_location")
    private String schoolLocation;

    @Column(name = "admin_id")
    private Long adminId;

    @Column(name = "admin_first_name")
    private String adminFirstName;

    @Column(name = "admin_middle_name")
    private String adminMiddleName;

    @Column(name = "admin_last_name")
    private String adminLastName;

    @Column(name = "email")
    private String email;

    /**
     * Named mobileNo here but mobileNumber on SchoolDto, so copying between the two needs an
     * explicit mapping.
     */
    @Column(name = "mobile_no")
    private String mobileNo;

    /**
     * A TEXT column, so long free-text information is not cut to a default varchar length.
     */
    @Column(name = "additional_info", columnDefinition = "TEXT")
    private String additionalInfo;

    /**
     * Saved, updated and removed with the school. The logo column holds the image row's id.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "logo")
    private SchoolImage schoolLogo;

    /**
     * Id of the school's folder in the file store, created on demand.
     */
    @Column(name = "school_space_id")
    private String schoolSpaceId;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "created_dt")
    private LocalDateTime createdDate;

    @Column(name = "updated_by")
    private String updatedBy;

    @Column(name = "updated_dt")
    private LocalDateTime updatedDate;
}
