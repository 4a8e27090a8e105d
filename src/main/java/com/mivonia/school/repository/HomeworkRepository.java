/*
 * Spring Data JPA repository for Homework that pairs a derived class-and-year lookup with native
 * SQL on commonschooladm.homework, which updates attachments and status in place and searches by
 * task name.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.Homework;

import jakarta.transaction.Transactional;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface HomeworkRepository extends JpaRepository<Homework, Long> {

	List<Homework> findAllBySchoolIdAndStandardIdAndSectionIdAndAcademicYear(Long schoolId, Long standardId, Long sectionId, String academicYear);

	/**
	 * ?2 binds the whole String array to attachments, replacing the earlier list; as a bulk update
	 * it leaves already loaded Homework entities with their old value.
	 */
	@Transactional
	@Modifying
	@Query(value = "update commonschooladm.homework set attachments = ?2 where id = ?1", nativeQuery = true)
	void addFileIdsToHomework(Long id, String[] filesIds);
	
	@Transactional
	@Modifying
	@Query(value = "update commonschooladm.homework set status = :status where id = :id", nativeQuery = true)
	void updateStatusOfHomework(long id, String status);

	/**
	 * ilike is PostgreSQL's case-insensitive LIKE, and %:keyword% wraps the keyword in wildcards,
	 * so it can match any part of task_name.
	 */
	@Query(value = "select * from commonschooladm.homework where school_id = :schoolId and task_name ilike %:keyword%" ,nativeQuery=true)
	List<Homework> searchHomeworks(Long schoolId, String keyword);
	
	

}
