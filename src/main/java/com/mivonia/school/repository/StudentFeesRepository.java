/*
 * Spring Data JPA access to StudentFees by student and academic year, either one student or a list
 * of ids, plus the school's most recently updated record.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.StudentFees;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface StudentFeesRepository extends JpaRepository<StudentFees, Long> {

	Optional<StudentFees> findByStudentIdAndAcademicYear(Long studentId, String academicYear);

	List<StudentFees> findAllByStudentIdInAndAcademicYear(List<Long> ids, String academicYear);
	
	Optional<StudentFees> findTopBySchoolIdOrderByUpdatedDateDesc(Long schoolId);

}
