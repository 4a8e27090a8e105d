/*
 * Spring Data JPA lookups of AccessControl entries, keyed by AccessControlId, filtered by user or
 * by module within one academic year and active state.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.AccessControl;
import com.mivonia.school.persistence.embedded.AccessControlId;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AccessControlRepository extends JpaRepository<AccessControl, AccessControlId> {
	
	List<AccessControl> findByIdUsernameAndIdAcademicYearAndActive(String username, String academicYear, boolean active);
	/**
	 * Module name and academic year come from the embedded key, but schoolId is a plain entity
	 * field.
	 */
	List<AccessControl> findByIdModuleNameAndIdAcademicYearAndSchoolIdAndActive(String moduleName,String academicYear,long schoolId,boolean active);

}
