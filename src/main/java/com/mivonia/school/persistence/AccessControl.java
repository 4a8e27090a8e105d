/*
 * Maps an access_control row in the commonschooladm schema, identified by the composite key in
 * AccessControlId; Lombok generates accessors, equals, hashCode and toString over all fields and
 * makes them private.
 */
package com.mivonia.school.persistence;

import com.mivonia.school.persistence.embedded.AccessControlId;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Data
@Entity
@FieldDefaults(level = AccessLevel.PRIVATE)
@Table(name = "access_control", schema = "commonschooladm")
public class AccessControl {
    @EmbeddedId
    AccessControlId id;

    @Column(name = "school_id")
    Long schoolId;

    @Column(name = "standard_list")
    List<String> standardList;

    @Column(name = "section_list")
    List<String> sectionList;

    /**
     * Primitive, so a new instance starts inactive (false) until it is set.
     */
    @Column(name = "active_flag")
    boolean active;

    @Column(name = "added_date")
    LocalDateTime addedDate;

    @Column(name = "added_by")
    String addedBy;

    @Column(name = "updated_date")
    LocalDateTime updatedDate;

    @Column(name = "updated_by")
    String updatedBy;
}
