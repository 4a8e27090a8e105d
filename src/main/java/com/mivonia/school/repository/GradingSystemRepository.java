/*
 * Spring Data JPA repository for GradingSystem with Long ids; findByExamId derives a query on
 * examId and returns an empty Optional when no row matches.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.GradingSystem;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface GradingSystemRepository extends JpaRepository<GradingSystem, Long> {

    Optional<GradingSystem> findByExamId(long examId);
}
