/*
 * Maps a row of commonschooladm.section_student, keyed by the embedded composite SectionStudentId,
 * to a JPA entity carrying a roll number and section and standard ids.
 */
package com.mivonia.school.persistence;

import com.mivonia.school.persistence.embedded.SectionStudentId;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import lombok.Data;

@Data
@Entity
@Table(name = "section_student", schema = "commonschooladm")
public class SectionStudent {

    @EmbeddedId
    private SectionStudentId id;

    @Column(name = "roll_no")
    private String rollNo;

    /**
     * Plain Long columns, not JPA relationships, so no linked entity is loaded through them.
     */
    @Column(name = "section_id")
    private Long sectionId;

    @Column(name = "standard_id")
    private Long standardId;

}
