/*
 * Spring Data JPA access to StandardSection rows keyed by StandardSectionId, found by year and
 * standard or by linked staff id.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.StandardSection;
import com.mivonia.school.persistence.embedded.StandardSectionId;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface StandardSectionRepository extends JpaRepository<StandardSection,StandardSectionId> {

	List<StandardSection> findAllByIdAcademicYearAndIdStandardId(String academicYear, Long standardId);

	List<StandardSection> findAllByIdAcademicYearAndLinkedStaffId(String academicYear, long staffId);
	
	/**
	 * Ignores the academic year and returns any one row linked to the staff id, or empty when
	 * there is none.
	 */
	Optional<StandardSection> findFirstByLinkedStaffId(long staffId);
}
