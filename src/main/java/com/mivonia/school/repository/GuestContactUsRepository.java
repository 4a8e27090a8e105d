/*
 * Spring Data JPA repository for GuestContactUs entries with a Long id, offering only the
 * inherited save, find and delete operations.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.GuestContactUs;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface GuestContactUsRepository extends JpaRepository<GuestContactUs,Long>{

}
