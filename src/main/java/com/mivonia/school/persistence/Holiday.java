/*
 * JPA entity for one row of commonschooladm.school_holidays, keyed by school and date, holding a
 * name and flags for a full-day, morning or afternoon holiday.
 */
package com.mivonia.school.persistence;

import com.mivonia.school.persistence.embedded.HolidayId;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Data;

@Table(name="school_holidays",schema="commonschooladm")
@Entity
@Data
public class Holiday {

    /**
     * With this composite key, a school has at most one holiday per date.
     */
    @EmbeddedId
    private HolidayId holidayId;

    @Column(name="holiday_name")
    private String holidayName;

    @Column(name="is_fullday")
    private boolean fulldayHoliday;

    @Column(name="is_morning")
    private boolean MorningHoliday;

    @Column(name="is_afternoon")
    private boolean afternoonHoliday;

}
