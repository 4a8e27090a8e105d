package com.mivonia.school.persistence;

import com.mivonia.school.persistence.embedded.AcademicYearId;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * Bound straight from request JSON, so it keeps the implicit no-arg constructor. A school is
 * expected to have exactly one active year.
 */
@Data
@Entity
@Table(name = "academic_year", schema = "commonschooladm")
public class AcademicYear {

    @EmbeddedId
    private AcademicYearId id;

    @Column(name = "active_flag")
    private boolean active;
}
