/*
 * Reads and saves a user's favourite-module record through its repository, keyed by user id.
 */
package com.mivonia.school.service;

import com.mivonia.school.persistence.FavouriteModule;
import com.mivonia.school.repository.FavouriteModuleRepository;

import org.springframework.stereotype.Service;

@Service
public class FavouriteModuleService {
	
	private FavouriteModuleRepository favouriteModuleRepo;

	/**
	 * Returns null, not an empty record, when the user has none saved.
	 */
	public FavouriteModule getUserFavModule(Long userId) {
		
		return favouriteModuleRepo.findById(userId).orElse(null);
	}
	
	public FavouriteModule saveOrUpdateFavModule(FavouriteModule favouriteModule) {
		return favouriteModuleRepo.save(favouriteModule);
	}

	public FavouriteModuleService(final FavouriteModuleRepository favouriteModuleRepo) {
		this.favouriteModuleRepo = favouriteModuleRepo;
	}
	
	
}
