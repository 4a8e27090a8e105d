/*
 * Spring Data JPA access to the FeeTerms rows of one StudentFees record, read or deleted by that
 * parent id.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.FeeTerms;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FeeTermsRepository extends JpaRepository<FeeTerms, Long> {

	void deleteAllByStudentFeesId(Long id);

	List<FeeTerms> findAllByStudentFeesId(Long id);

}
