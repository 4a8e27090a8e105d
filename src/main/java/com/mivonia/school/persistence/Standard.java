/*
 * Maps the standard table: a named standard of one school with its icon and the staff member
 * linked to it, kept as both id and name, plus audit columns.
 */
package com.mivonia.school.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "standard", schema = "commonschooladm")
public class Standard {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "standard_id")
    private Long standardId;

    @Column(name = "name")
    private String name;

    @Column(name = "school_id")
    private long schoolId;

    @Column(name = "standard_icon")
    private String standardIcon;

    /**
     * Primitive long, so a new instance starts at 0 and the field cannot hold null for an absent
     * link, unlike the boxed linkedStaffId of StandardSection.
     */
    @Column(name = "linked_staff_id")
    private long linkedStaffId;

    @Column(name = "linked_staff_name")
    private String linkedStaffName;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "created_dt")
    private LocalDateTime createdDt;

    @Column(name = "updated_by")
    private String updatedBy;

    @Column(name = "updated_dt")
    private LocalDateTime updatedDt;
}
