package com.mivonia.school.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * A file of the school space, filed as SCHOOL_DOCUMENTS, STANDARD_DOCUMENTS or PERSONAL_DOCUMENTS.
 */
@Data
@Entity
@Table(name = "school_document", schema = "commonschooladm")
public class SchoolDocument {

    /**
     * New documents arrive without an id, so a UUID is generated on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    @Column(name = "id")
    private String id;

    /**
     * File id in the file store (Google Drive).
     */
    @Column(name = "document_id")
    private String documentId;

    @Column(name = "doc_title")
    private String docTitle;

    @Column(name = "type")
    private String type;

    @Column(name = "category")
    private String category;

    @Column(name = "school_id")
    private long schoolId;

    @Column(name = "standard_id")
    private Long standardId;

    @Column(name = "standard")
    private String standard;

    @Column(name = "academic_year")
    private String academicYear;

    @Column(name = "user_id")
    private Long userId;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "created_dt")
    private LocalDateTime createdDate;

    @Column(name = "updated_by")
    private String updatedBy;

    @Column(name = "updated_dt")
    private LocalDateTime updatedDate;
}
