package com.mivonia.school.persistence;

import com.mivonia.school.persistence.embedded.StandardSectionId;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * Links a section to a standard for one academic year, with its class teacher.
 */
@Data
@Entity
@Table(name = "standard_section", schema = "commonschooladm")
public class StandardSection {

    @EmbeddedId
    private StandardSectionId id;

    @Column(name = "linked_staff_id")
    private Long linkedStaffId;

    @Column(name = "student_strength")
    private Long studentStrength;
}
