/*
 * Spring Data JPA repository for Subject that lists a school's subjects, or only those whose name
 * contains a search key, ignoring case.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.Subject;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SubjectRepository extends JpaRepository<Subject,Long> {
	
	List<Subject> findAllBySchoolId(long schoolId);
	List<Subject> findAllBySchoolIdAndSubjectContainingIgnoreCase(Long schoolId, String searchKey);

}
