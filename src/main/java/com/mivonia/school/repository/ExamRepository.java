/*
 * Spring Data JPA queries over Exam rows scoped to one school, by year, by name fragment or by
 * latest change.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.Exam;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ExamRepository extends JpaRepository<Exam, Long> {

	List<Exam> findAllBySchoolIdAndAcademicYear(Long schoolId, String academicYear);

	List<Exam> findAllBySchoolIdAndExamNameContainingIgnoreCase(Long schoolId, String examName);

	List<Exam> findAllBySchoolId(Long schoolId);
	
	/**
	 * Sorts the school's exams by updatedDate descending and keeps the first, giving the most
	 * recently changed exam or an empty Optional.
	 */
	Optional<Exam> findTopBySchoolIdOrderByUpdatedDateDesc(Long schoolId);

}
