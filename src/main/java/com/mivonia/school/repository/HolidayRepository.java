/*
 * Spring Data repository for Holiday rows keyed by HolidayId, adding one native query to the
 * inherited CRUD methods.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.Holiday;
import com.mivonia.school.persistence.embedded.HolidayId;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface HolidayRepository extends CrudRepository<Holiday, HolidayId> {
    /**
     * Filters only by school, so all of that school's dates come back in the database's order, and
     * an unknown school gives an empty list.
     */
    @Query(value = "select * from commonschooladm.school_holidays where school_id = :schoolId",nativeQuery = true)
    List<Holiday> getAllSchoolHolidays(long schoolId);
}
