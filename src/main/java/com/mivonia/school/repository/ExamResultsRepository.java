/*
 * Spring Data JPA access to ExamResult rows, where most lookups walk the embedded id fields for
 * exam, student, school, year, standard, section and subject. Results are read per student, per
 * class and exam, or per subject, and a student's results for one exam are deleted together.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.ExamResult;

import jakarta.transaction.Transactional;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ExamResultsRepository extends JpaRepository<ExamResult, Long> {

	List<ExamResult> findAllByIdExamIdAndIdStudentId(Long examId, long studentId);

	List<ExamResult> findAllByIdStandardIdAndIdSectionIdAndIdExamIdAndIdSchoolIdAndIdAcademicYear(long standardId,
			long sectionId, Long examId, Long schoolId, String academicYear);

	List<ExamResult> findAllByIdSchoolIdAndIdAcademicYearAndIdExamIdAndIdStandardIdAndIdSectionIdAndIdSubjectId(
			Long schoolId, String academicYear, Long examId, Long standardId, Long sectionId, Long subjectId);

	/**
	 * Carries its own transaction, since a derived delete loads every matching result and removes
	 * it individually.
	 */
	@Transactional
	void deleteAllByIdStudentIdAndIdExamId(Long studentId, Long examId);

	List<ExamResult> findAllByIdStudentIdAndIdAcademicYearAndIdSchoolId(Long studentId, String academicYear,Long schoolId);

	/**
	 * Single-result finder: when the student has more than one row, Spring Data throws
	 * IncorrectResultSizeDataAccessException instead of picking one.
	 */
	Optional<ExamResult>  findByIdStudentId(long studentId);

	List<ExamResult>  findByIdExamId(long examId);
	
	Optional<ExamResult> findTopByIdSchoolIdOrderByUpdatedDateDesc(Long schoolId);

}
