/*
 * Updates an existing admin account: the stored user is loaded by id and must already hold the
 * admin role, the caller is authorized against that stored user's school, and the request data is
 * merged onto the stored record and saved, returning the saved entity as a staff DTO.
 */
package com.mivonia.school.service;

import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.StaffDto;
import com.mivonia.school.persistence.SchoolUser;
import com.mivonia.school.repository.SchoolUserRepository;
import com.mivonia.school.utils.AuthorizationUtils;
import com.mivonia.school.utils.Mapper;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class AdminService {

  @Autowired
  private SchoolUserRepository schoolUserRepo;
  private static final Logger logger = LoggerFactory.getLogger(AdminService.class);

  public StaffDto updateAdmin(StaffDto dto, String loggedInUser){
    Optional<SchoolUser> optional = schoolUserRepo.findById(dto.getId());
    // The role test ignores case, so "Admin" or "ADMIN" passes; an unknown id and any other role
    // both end here.
    if (optional.isEmpty() || !StringUtils.equalsIgnoreCase(optional.get().getRole(), "admin")) {
      logger.error("provided username: {} doesn't have STAFF Role", dto.getStaffId());
      throw new RuntimeException("provided username doesn't have STAFF Role");
    }
    // Authorization uses the school id of the stored record, not one taken from the request.
    AuthorizationUtils.checkUpdateAdmin((AuthDto) SecurityContextHolder.getContext().
        getAuthentication().getPrincipal(), optional.get().getSchoolId());
    SchoolUser staff = Mapper.toStaff(dto, optional.get(), loggedInUser, "admin");
    staff.setUserId(optional.get().getUserId());
    return Mapper.toStaffDto(schoolUserRepo.save(staff));
  }

}
