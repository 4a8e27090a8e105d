/*
 * Spring Data JPA repository for Standard entities with a Long id, plus a listing of one school's
 * standards.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.Standard;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface StandardRepository extends JpaRepository<Standard,Long>{
	List<Standard> findAllBySchoolId(Long schoolId);
}
