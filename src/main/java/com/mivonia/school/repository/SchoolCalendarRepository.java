/*
 * Spring Data JPA access to SchoolCalendar events: a derived date-range query for one school and a
 * native soft delete that clears active_flag.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.SchoolCalendar;

import jakarta.transaction.Transactional;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface SchoolCalendarRepository extends JpaRepository<SchoolCalendar,Long> {

     /**
      * Between includes both ends, so events on fromDate and toDate are returned; passing
      * activeFlag true hides soft-deleted events.
      */
     List<SchoolCalendar> findAllBySchoolIdAndEventDateBetweenAndActiveFlag(long schoolId,LocalDate fromDate,LocalDate toDate, boolean activeFlag);
     
     /**
      * Keeps the row and only sets active_flag false; entities already in the persistence context
      * still carry the old flag.
      */
     @Query(value="update commonschooladm.school_calendar set active_flag=false where id = :id",nativeQuery=true)
     @Modifying
     @Transactional
     void deleteSchoolEvent(long id);
}
