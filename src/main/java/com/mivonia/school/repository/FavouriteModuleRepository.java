/*
 * Plain Spring Data JPA repository for FavouriteModule entities with a Long id, offering only the
 * inherited CRUD and paging methods.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.FavouriteModule;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface FavouriteModuleRepository extends JpaRepository<FavouriteModule, Long>{
	
	

}
