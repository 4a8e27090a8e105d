/*
 * Spring Data JPA repository for AssetCategory rows with a Long id, plus a listing of every
 * category of one school.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.AssetCategory;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AssetCategoryRepository extends JpaRepository<AssetCategory, Long> {

	List<AssetCategory> findAllBySchoolId(Long schoolId);

}
