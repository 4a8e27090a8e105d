/*
 * Spring Data JPA repository for Section rows with a Long id, plus a listing of every section of
 * one school.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.Section;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SectionRepository extends JpaRepository<Section,Long> {
	List<Section> findAllBySchoolId(Long schoolId);
}
