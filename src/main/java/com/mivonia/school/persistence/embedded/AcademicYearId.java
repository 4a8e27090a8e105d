package com.mivonia.school.persistence.embedded;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.Data;

/**
 * One academic year of one school, e.g. "2024-2025" of school 3.
 */
@Embeddable
@Data
public class AcademicYearId implements Serializable {

    @Column(name = "school_id")
    private Long schoolId;

    @Column(name = "name")
    private String name;
}
