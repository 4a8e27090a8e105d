/*
 * Spring Data JPA access to TimeTable rows keyed by TimeTableId: a native date-range query per
 * section, a per-school listing for one year and the latest update.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.TimeTable;
import com.mivonia.school.persistence.embedded.TimeTableId;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface TimeTableRepository extends JpaRepository<TimeTable,TimeTableId> {

	/**
	 * Both bounds use >= and <=, so entries on startDate and endDate are included; only section_id
	 * is filtered, not the school or the year.
	 */
	@Query(value="select * from commonschooladm.time_table where section_id = :sectionId and date >= :startDate and date <= :endDate",nativeQuery=true)
	List<TimeTable> getTimetableForSectionBetweenTimePeriod(long sectionId, LocalDate startDate, LocalDate endDate);

	List<TimeTable> findAllByIdSchoolIdAndIdAcademicYear(long schoolId, String academicYear);
	
	Optional<TimeTable> findTopByIdSchoolIdOrderByUpdatedDateDesc(Long schoolId);

}
