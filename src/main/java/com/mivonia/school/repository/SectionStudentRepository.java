/*
 * Spring Data JPA access to SectionStudent enrolments keyed by SectionStudentId, found by student,
 * academic year, section and standard.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.SectionStudent;
import com.mivonia.school.persistence.embedded.SectionStudentId;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SectionStudentRepository extends JpaRepository<SectionStudent,SectionStudentId> {


	/**
	 * In takes a list of student ids and returns the enrolments of all of them for one year in a
	 * single query.
	 */
	List<SectionStudent> findAllByIdStudentIdInAndIdAcademicYear(List<Long> ids, String academicYear);

	Optional<SectionStudent> findByIdStudentIdAndIdAcademicYear(Long studentId, String academicYear);

	/**
	 * Academic year is read from the embedded key, while section and standard are plain entity
	 * fields.
	 */
	List<SectionStudent> findAllByIdAcademicYearAndSectionIdAndStandardId(String academicYear, long sectionId,
			long standardId);

	/**
	 * Not limited to an academic year; any one of the student's rows.
	 */
	Optional<SectionStudent> findFirstByIdStudentId(long studentId);
}
