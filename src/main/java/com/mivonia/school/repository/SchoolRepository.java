/*
 * Spring Data JPA repository for School with one native update that stores a file id as the
 * school's logo.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.School;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface SchoolRepository extends JpaRepository<School,Long>{

	/**
	 * The two ? placeholders bind in parameter order, fileId and then schoolId; no transaction is
	 * declared here, so the caller must provide one.
	 */
	@Query(value="update commonschooladm.school set logo = ? where id = ?",nativeQuery=true)
	@Modifying
	void updateSchoolLogo(String fileId, Long schoolId);

}
