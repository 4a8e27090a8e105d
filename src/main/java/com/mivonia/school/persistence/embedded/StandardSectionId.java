/*
 * Key of StandardSection: a standard, section and school in one academic year; Lombok adds a
 * builder and all-args constructor for building keys inline, and the no-args constructor JPA
 * needs.
 */
package com.mivonia.school.persistence.embedded;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Embeddable
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class StandardSectionId implements Serializable {

    @Column(name = "standard_id")
    private Long standardId;

    @Column(name = "section_id")
    private Long sectionId;

    @Column(name = "school_id")
    private Long schoolId;

    @Column(name = "academic_year")
    private String academicYear;
}
