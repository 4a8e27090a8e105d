/*
 * Spring Data JPA lookups of SchoolDocument rows, whose id is a String, by school together with
 * year, standard or user.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.SchoolDocument;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DocumentRepository extends JpaRepository<SchoolDocument, String> {

	List<SchoolDocument> findAllBySchoolIdAndAcademicYearAndStandardId (long schoolId,String academicYear,Long standardId);
	List<SchoolDocument> findAllBySchoolIdAndUserId (long schoolId, Long userId);
	List<SchoolDocument> findAllBySchoolIdAndStandardIdAndUserId (long schoolId, Long standardId,Long userId);
	List<SchoolDocument> findAllByDocumentId (String docId);
	/**
	 * Derived delete: matching documents are loaded and removed one by one, so it needs a
	 * transaction from the caller.
	 */
	void deleteByDocumentId(String docId);
}
