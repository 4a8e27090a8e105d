/*
 * Key pairing a student with a school and academic year; Lombok adds a builder and all-args
 * constructor for callers, and the no-args constructor JPA needs.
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
public class SectionStudentId implements Serializable {

    @Column(name = "student_id")
    private Long studentId;

    @Column(name = "academic_year")
    private String academicYear;

    @Column(name = "school_id")
    private Long schoolId;
}
