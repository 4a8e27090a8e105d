/*
 * Maps the section table: a named section with an icon, owned by one school, plus who created and
 * last updated it and when.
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
@Table(name = "section", schema = "commonschooladm")
public class Section {

    /**
     * IDENTITY generation: the database assigns sectionId on insert, so a new instance keeps it
     * null until saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "section_id")
    private Long sectionId;

    @Column(name = "name")
    private String name;

    @Column(name = "school_id")
    private Long schoolId;

    @Column(name = "section_icon")
    private String sectionIcon;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "created_dt")
    private LocalDateTime createdDt;

    @Column(name = "updated_by")
    private String updatedBy;

    @Column(name = "updated_dt")
    private LocalDateTime updatedDt;
}
