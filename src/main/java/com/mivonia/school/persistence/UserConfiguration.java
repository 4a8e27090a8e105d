/*
 * Maps user_configuration: for one username, module and academic year (the UserConfigurationId
 * key), the school, standard and section that user works with, an active flag and who added or
 * last changed the row.
 */
package com.mivonia.school.persistence;

import com.mivonia.school.persistence.embedded.UserConfigurationId;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "user_configuration", schema = "commonschooladm")
public class UserConfiguration {

    @EmbeddedId
    private UserConfigurationId id;

    @Column(name = "school_id")
    private Long schoolId;

    @Column(name = "standard_id")
    private Long standardId;

    @Column(name = "section_id")
    private Long sectionId;

    @Column(name = "active_flag")
    private boolean active;

    /**
     * Audit columns here are named added_date and added_by, not created_dt and created_by as in
     * the other tables.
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
