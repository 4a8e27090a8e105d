/*
 * A JPA entity for one access request row; the database assigns the id on insert. It records the
 * requesting username, the school and module, the requested standards and sections, notes, the
 * academic year and a status string. Audit columns hold who added or last updated the row and
 * when.
 */
package com.mivonia.school.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/**
 * A user's request for access to a module; once APPROVED it is copied into an AccessControl.
 */
@Data
@Entity
@Table(name = "access_request", schema = "commonschooladm")
public class AccessRequest {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "username")
    private String username;

    @Column(name = "school_id")
    private Long schoolId;

    @Column(name = "module_name")
    private String moduleName;

    @Column(name = "description")
    private String description;

    /**
     * A list kept in a single basic column, like sectionList and notes, with no separate element
     * table.
     */
    @Column(name = "standard_list")
    private List<String> standardList;

    @Column(name = "section_list")
    private List<String> sectionList;

    @Column(name = "notes")
    private List<String> notes;

    @Column(name = "academic_year")
    private String academicYear;

    /**
     * PENDING, APPROVED, CANCELLED, ...
     */
    @Column(name = "status")
    private String status;

    /**
     * Held as LocalDateTime here, while AccessRequestDto carries the dates as strings.
     */
    @Column(name = "added_date")
    private LocalDateTime addedDate;

    @Column(name = "added_by")
    private String addedBy;

    @Column(name = "updated_date")
    private LocalDateTime updatedDate;

    @Column(name = "updated_by")
    private String updatedBy;
}
