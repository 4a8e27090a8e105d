/*
 * Spring Data JPA repository for StudentAttendance, keyed by the composite StudentAttendanceId,
 * with only the inherited CRUD operations.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.StudentAttendance;
import com.mivonia.school.persistence.embedded.StudentAttendanceId;

import org.springframework.data.jpa.repository.JpaRepository;

public interface StudentAttendanceRepository extends JpaRepository<StudentAttendance, StudentAttendanceId>{

}
