/*
 * Spring Data JPA access to a vibe's comments, listed in ascending id order or all deleted by vibe
 * id.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.VibeComments;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface VibeCommentsRepository extends JpaRepository<VibeComments,Long> {

	List<VibeComments> findAllByVibeIdOrderById(long vibeId);

	void deleteByVibeId(long vibeId);


}
