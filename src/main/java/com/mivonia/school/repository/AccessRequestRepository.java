/*
 * Spring Data JPA access to AccessRequest rows by Long id, listed per user, per school or by
 * description.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.AccessRequest;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AccessRequestRepository extends JpaRepository<AccessRequest,Long> {
	
	List<AccessRequest> findAllByUsername(String username);
	List<AccessRequest> findAllBySchoolId(long schoolId);
	/**
	 * Containing plus IgnoreCase gives a case-insensitive substring match on description within
	 * the school.
	 */
	List<AccessRequest> findAllBySchoolIdAndDescriptionContainingIgnoreCase(Long schoolId, String searchKey);

}
