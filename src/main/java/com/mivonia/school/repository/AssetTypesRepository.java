/*
 * Spring Data JPA repository for AssetTypes, read and deleted through their category id.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.AssetTypes;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AssetTypesRepository extends JpaRepository<AssetTypes, Long> {


	/**
	 * A derived delete loads the matching rows and removes each one, so the caller must supply a
	 * transaction.
	 */
	void deleteAllByCategoryId(Long id);

	List<AssetTypes> findAllByCategoryIdIn(List<Long> categoryId);

}
