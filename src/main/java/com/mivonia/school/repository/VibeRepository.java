/*
 * Spring Data JPA repository for Vibe whose native updates adjust the stored comment and like
 * counters and replace the image id list in commonschooladm.vibe.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.Vibe;

import jakarta.transaction.Transactional;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface VibeRepository extends JpaRepository<Vibe,Long> {

	/**
	 * The database adds to the current value inside the UPDATE, so no read-modify-write happens in
	 * Java; a missing id updates no row, and the call joins the caller's transaction if one
	 * exists.
	 */
	@Transactional
	@Modifying
	@Query(value = "update commonschooladm.vibe set comments = comments+1 where id = ?",nativeQuery=true)
	void incrementComments(long vibeId);

	@Transactional
	@Modifying
	@Query(value = "update commonschooladm.vibe set comments = comments-1 where id = ?",nativeQuery=true)
	void decrementComments(long vibeId);

	@Transactional
	@Modifying
	@Query(value = "update commonschooladm.vibe set likes = likes+1 where id = ?",nativeQuery=true)
	void incrementLikes(long vibeId);
	
	@Transactional
	@Modifying
	@Query(value = "update commonschooladm.vibe set likes = likes-1 where id = ?",nativeQuery=true)
	void decrementLikes(long vibeId);

	List<Vibe> findAllBySchoolId(Long schoolId);

	/**
	 * Binds the whole array to images, replacing the earlier list instead of adding to it; loaded
	 * Vibe entities keep the old images.
	 */
	@Transactional
	@Modifying
	@Query(value = "update commonschooladm.vibe set images = :imagesIds where id = :vibeId" ,nativeQuery=true)
	void updateVibePics(long vibeId, String[] imagesIds);
	
}
