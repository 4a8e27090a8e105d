/*
 * Maps a row of commonschooladm.school_calendar to a JPA entity describing one school's date,
 * whether it is a holiday or an event, its name and day slot, plus audit fields; Lombok @Data
 * supplies accessors, equals, hashCode and toString.
 */
package com.mivonia.school.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Data;

import java.time.LocalDate;
import java.time.LocalDateTime;

@Data
@Entity
@Table(name = "school_calendar", schema = "commonschooladm")
public class SchoolCalendar {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "school_id")
    private Long schoolId;

    /**
     * A date without a time of day, unlike the audit timestamps below.
     */
    @Column(name = "event_date")
    private LocalDate eventDate;

    /**
     * Primitive flags default to false when unset; Lombok exposes them as isHoliday(), isEvent()
     * and isActiveFlag().
     */
    @Column(name = "is_holiday")
    private boolean isHoliday;

    @Column(name = "is_event")
    private boolean isEvent;

    @Column(name = "event_name")
    private String eventName;

    @Column(name = "dayslot")
    private String dayslot;

    @Column(name = "active_flag")
    private boolean activeFlag;

    @Column(name = "added_date")
    private LocalDateTime addedDate;

    @Column(name = "updated_date")
    private LocalDateTime updatedDate;

    @Column(name = "added_by")
    private String addedBy;

    @Column(name = "updated_by")
    private String updatedBy;
}
