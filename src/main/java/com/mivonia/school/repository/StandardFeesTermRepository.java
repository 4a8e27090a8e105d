/*
 * Spring Data JPA repository that lists the StandardFeesTerm rows belonging to one StandardFees
 * record, by its id.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.StandardFeesTerm;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface StandardFeesTermRepository extends JpaRepository<StandardFeesTerm, Long> {

	List<StandardFeesTerm> findAllByStandardFeesId(Long id);

}
