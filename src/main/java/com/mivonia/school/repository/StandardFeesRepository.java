/*
 * Spring Data JPA repository that finds StandardFees by school, standard, section and academic
 * year.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.StandardFees;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface StandardFeesRepository extends JpaRepository<StandardFees,Long> {

	/**
	 * Returns null when nothing matches and throws IncorrectResultSizeDataAccessException when
	 * several rows match.
	 */
	StandardFees findBySchoolIdAndStandardIdAndSectionIdAndAcademicYear(long schoolId, long standardId, long sectionId, String academicYear);

}
