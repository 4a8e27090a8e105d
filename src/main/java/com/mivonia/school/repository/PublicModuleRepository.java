package com.mivonia.school.repository;

import com.mivonia.school.persistence.PublicModule;

import jakarta.transaction.Transactional;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface PublicModuleRepository extends JpaRepository<PublicModule, Long> {

	List<PublicModule> findAllBySchoolIdAndCategoryAndActive(Long schoolId, String category, boolean active);
	
	/**
	 * Soft delete of a module of the given school: the row stays with active_flag false, and
	 * already loaded entities keep their old flag.
	 */
	@Modifying
	@Transactional
	@Query(value = "update commonschooladm.public_module set active_flag = false where id = :moduleId and school_id = :schoolId", nativeQuery = true)
	void setPublicModuleInactive(Long moduleId, Long schoolId);
	

}
