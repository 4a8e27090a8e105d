/*
 * Spring Data JPA lookup of a user's UserConfiguration entries for one academic year and active
 * state, with username and year read from the composite key.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.UserConfiguration;
import com.mivonia.school.persistence.embedded.UserConfigurationId;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserConfigurationRepository extends JpaRepository<UserConfiguration, UserConfigurationId>{
	List<UserConfiguration> findByIdUsernameAndIdAcademicYearAndActive(String username,String academicYear,boolean active);

}
