/*
 * Spring Data JPA access to VibeLikes, keyed by VibeLikeId, which holds the vibe id and the liker:
 * a listing, an existence check and a bulk delete per vibe.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.VibeLikes;
import com.mivonia.school.persistence.embedded.VibeLikeId;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface VibeLikesRepository extends JpaRepository<VibeLikes,VibeLikeId> {

	List<VibeLikes> findAllByIdVibeId(long vibeId);

	/**
	 * Runs as an existence query, so a like can be checked without loading the entity.
	 */
	boolean existsByIdVibeIdAndIdLikedBy(long vibeId, String likedBy);

	void deleteByIdVibeId(long vibeId);
}
