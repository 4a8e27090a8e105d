/*
 * Spring Data JPA repository for AcademicYear rows keyed by the composite AcademicYearId; each
 * query is derived from its method name.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.AcademicYear;
import com.mivonia.school.persistence.embedded.AcademicYearId;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AcademicYearRepository extends JpaRepository<AcademicYear, AcademicYearId> {
	List<AcademicYear> findAllByActive(boolean active);
	/**
	 * The Id prefix reads schoolId from the embedded key, while active is a plain field of the
	 * entity.
	 */
	List<AcademicYear> findAllByIdSchoolIdAndActive(long schoolId, boolean active);
	List<AcademicYear> findAllByIdSchoolId(long schoolId);
}
