/*
 * Spring Data JPA access to SchoolUser records: lookup by username, registration number or staff
 * id, listings by role, name search, class rosters joined through section_student, and a native
 * soft delete. Rosters come in two forms: a paged form with its own count query and an unpaged
 * form ordered by registration number. Both use the same join and filters.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.SchoolUser;

import jakarta.transaction.Transactional;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface SchoolUserRepository extends JpaRepository<SchoolUser,Long> {
	/**
	 * If several rows share the username, Spring Data throws
	 * IncorrectResultSizeDataAccessException instead of returning one of them.
	 */
	Optional<SchoolUser> findByUsername(String username);
	List<SchoolUser> findByUsernameStartingWithAndUsernameEndingWith(String start,String end);
	List<SchoolUser> findAllBySchoolIdAndRoleOrderByRegistrationNumber(Long schoolId, String role);
	List<SchoolUser> findAllBySchoolIdAndRoleInOrderByStaffId(Long schoolId, List<String> roles);
	/**
	 * ilike matches the keyword case-insensitively anywhere in the first, middle or last name, and
	 * the parentheses keep school and role applied to every name match.
	 */
	@Query(value = "select * from commonschooladm.school_user where school_id = :schoolId and role = :role and (first_name ilike %:keyword% or middle_name ilike %:keyword% or last_name ilike %:keyword%)",nativeQuery=true)
	List<SchoolUser> searchUsers(Long schoolId, String role, String keyword);

	/**
	 * The conditions on ss narrow the left join, so only users with a section_student row for that
	 * year, section and standard come back; countQuery repeats the join and filters so the page
	 * total matches the content.
	 */
	@Query(value="select su.* from commonschooladm.school_user su left join commonschooladm.section_student ss on su.user_id = ss.student_id \n" +
			"where ss.academic_year = :academicYear and ss.section_id = :sectionId and ss.standard_id = :standardId and su.\"role\" = :role " +
			"and su.school_id = :schoolId",
			countQuery ="select count(*) from commonschooladm.school_user su left join commonschooladm.section_student ss on su.user_id = ss.student_id \n" +
			"where ss.academic_year = :academicYear and ss.section_id = :sectionId and ss.standard_id = :standardId and su.\"role\" = :role " +
			"and su.school_id = :schoolId",nativeQuery=true)
	Page<SchoolUser> getStudents(long schoolId, String academicYear, Long sectionId, Long standardId, String role,
			Pageable pageable);

	@Query(value="select su.* from commonschooladm.school_user su left join commonschooladm.section_student ss on su.user_id = ss.student_id \n" +
			"where ss.academic_year = :academicYear and ss.section_id = :sectionId and ss.standard_id = :standardId and su.\"role\" = :role " +
			"and su.school_id = :schoolId order by su.registration_number",nativeQuery=true)
	List<SchoolUser> getStudents(long schoolId, String academicYear, Long sectionId, Long standardId, String role);

	Optional<SchoolUser> findBySchoolIdAndRegistrationNumber(long schoolId, String registrationNumber);

	Optional<SchoolUser> findBySchoolIdAndStaffId(long schoolId, String staffId);
	Optional<SchoolUser> findTopBySchoolIdAndRoleOrderByUpdatedDtDesc(Long schoolId, String role);

	
	/**
	 * Sets is_active false and stamps updated_dt and updated_by in one statement; the row stays,
	 * and loaded SchoolUser entities keep their old values.
	 */
	@Transactional
	@Modifying
	@Query(value = "update commonschooladm.school_user set is_active = false, updated_dt = current_timestamp, updated_by = :username where user_id = :studentId",nativeQuery = true)
	void softDelete(long studentId, String username);
}
