package com.mivonia.school.persistence;

import com.mivonia.school.persistence.embedded.TimeTableId;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * The weekly schedule of one section for an academic year, kept as JSON text.
 */
@Data
@Entity
@Table(name = "time_table", schema = "commonschooladm")
public class TimeTable {

    @EmbeddedId
    private TimeTableId id;

    @Column(name = "schedule", columnDefinition = "TEXT")
    private String schedule;

    /**
     * Only read by the native query that selects time tables of a section between two dates; the
     * mappers leave it null.
     */
    @Column(name = "date")
    private LocalDate date;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "created_dt")
    private LocalDateTime createdDate;

    @Column(name = "updated_by")
    private String updatedBy;

    @Column(name = "updated_dt")
    private LocalDateTime updatedDate;
}
