/*
 * Composite key for a holiday: a school id plus a date. The service uses the all-args constructor,
 * and JPA needs the no-args one.
 */
package com.mivonia.school.persistence.embedded;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Embeddable
@Data
@AllArgsConstructor
@NoArgsConstructor
public class HolidayId {

    @Column(name="school_id")
    private Long schoolId;

    @Column(name="holiday_date")
    private LocalDate holidayDate;
}
