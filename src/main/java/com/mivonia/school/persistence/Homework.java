/*
 * A JPA entity for one homework task given to a section of a standard in an academic year. It
 * holds the subject, the task's times, a status, who uploaded it, and file attachments. Standard,
 * section and subject ids are primitive longs, while schoolId is boxed and may be null. The
 * uploader's id and name are stored as text copies, not as references.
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
@Table(name = "homework", schema = "commonschooladm")
public class Homework {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "school_id")
    private Long schoolId;

    /**
     * Primitive, like sectionId and subjectId: an unset value is 0, not null, and a null in the
     * column cannot be loaded into it.
     */
    @Column(name = "standard_id")
    private long standardId;

    @Column(name = "section_id")
    private long sectionId;

    @Column(name = "academic_year")
    private String academicYear;

    @Column(name = "task_name")
    private String taskName;

    /**
     * A TEXT column, so long descriptions are not cut to a default varchar length.
     */
    @Column(name = "task_desc", columnDefinition = "TEXT")
    private String taskDesc;

    @Column(name = "task_time")
    private LocalDateTime taskTime;

    @Column(name = "task_due")
    private LocalDateTime taskDue;

    @Column(name = "status")
    private String status;

    @Column(name = "subject_id")
    private long subjectId;

    @Column(name = "subject_name")
    private String subjectName;

    /**
     * Held as a string, unlike the numeric user ids in AuthDto.
     */
    @Column(name = "uploaded_by_id")
    private String uploadedById;

    @Column(name = "uploaded_by_name")
    private String uploadedByName;

    /**
     * Drive file ids; a text array, also overwritten by a native update.
     */
    @Column(name = "attachments", columnDefinition = "text[]")
    private String[] attachments;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "created_dt")
    private LocalDateTime createdDate;

    @Column(name = "updated_by")
    private String updatedBy;

    @Column(name = "updated_dt")
    private LocalDateTime updatedDate;
}
