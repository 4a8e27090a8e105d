/*
 * Turns a verified login or a still-valid refresh token into an authenticated user DTO that
 * carries profile data, access scopes and a fresh pair of access and refresh tokens. Both entry
 * points resolve the user by username and pass it to setAuthDto. That method looks up the school's
 * active academic year, loads that year's active access controls, adds role-specific fields from
 * StaffService or StudentService, and only then signs the tokens.
 */
package com.mivonia.school.service;

import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.LoginDto;
import com.mivonia.school.dto.StudentDto;
import com.mivonia.school.exception.AuthException;
import com.mivonia.school.exception.JwtTokenException;
import com.mivonia.school.filter.JwtService;
import com.mivonia.school.persistence.AccessControl;
import com.mivonia.school.persistence.SchoolUser;
import com.mivonia.school.repository.AccessControlRepository;
import com.mivonia.school.repository.SchoolUserRepository;
import com.mivonia.school.utils.CommonUtils;
import com.mivonia.school.utils.Constants;

import io.jsonwebtoken.ExpiredJwtException;

import java.util.HashMap;
import java.util.List;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;

@Service
public class AuthService {

  private final SchoolUserRepository schoolUserRepo;
  private final BCryptPasswordEncoder passwordEncoder;
  private final StaffService staffService;
  private final SchoolService schoolService;
  private final StudentService studentService;
  private final JwtService jwtService;
  private final AccessControlRepository accessControlRepo;

  public AuthDto authenticateUser(LoginDto dto) throws AuthException {
    SchoolUser user;
      user = schoolUserRepo.findByUsername(dto.getUsername()).orElseThrow(
          ()-> new AuthException("Username not found: " + dto.getUsername()));
    // The submitted password is checked against the stored BCrypt hash; an unknown username and a
    // wrong password both raise AuthException.
    if (!passwordEncoder.matches(dto.getPassword(), user.getPassword())) {
      throw new AuthException("Incorrect password for username: " + dto.getUsername());
    }
    return setAuthDto(user);
  }

  public AuthDto refreshToken(String refreshToken) {
    SchoolUser user;
    try{
      // A token that JwtService reports as expired falls through to the final throw, and an
      // ExpiredJwtException raised while checking or reading it is rethrown, so the caller gets
      // JwtTokenException in both cases.
      if (!jwtService.isTokenExpired(refreshToken)) {
        String username = jwtService.extractUsername(refreshToken);
        user = schoolUserRepo.findByUsername(username)
            .orElseThrow(()-> new AuthException("Username not found: "+username));
        return setAuthDto(user);
      }
    } catch (ExpiredJwtException e) {
      throw  new JwtTokenException(e.getMessage());
    }
    throw new JwtTokenException("The refresh token is also expired, Please login again");
  }

  public AuthDto setAuthDto(final SchoolUser user) {
    // Users without a school keep a null academic year, and the access-control query is then made
    // with that null year.
    String academicYear = null;
    if (user.getSchoolId() != null) {
      academicYear = schoolService.getActiveAcademicYear(
          user.getSchoolId()).getId().getName();
    }
    List<AccessControl> accessControls = accessControlRepo.findByIdUsernameAndIdAcademicYearAndActive(
        user.getUsername(), academicYear, true
    );
    // Each active access control becomes a scope map with moduleName, standardList and
    // sectionList; the scopes are set on the entity and copied to the DTO below.
    user.setScopes(accessControls.stream().filter(AccessControl::isActive).map(
        accessControl -> {
          HashMap<String , Object> scope = new HashMap<>();
          scope.put("moduleName", accessControl.getId().getModuleName());
          scope.put("standardList", accessControl.getStandardList());
          scope.put("sectionList", accessControl.getSectionList());
          return scope;
        }
    ).toList());

    AuthDto userDto = new AuthDto();
    userDto.setId(user.getUserId());
    userDto.setFirstName(user.getFirstName());
    userDto.setMiddleName(user.getMiddleName());
    userDto.setLastName(user.getLastName());
    userDto.setUsername(user.getUsername());
    // The password is set to null so the hash is not carried in the DTO or in the tokens built
    // from it.
    userDto.setPassword(null);
    userDto.setEmail(user.getEmail());
    userDto.setRole(user.getRole());
    userDto.setProfileImage(user.getProfileImage());
    userDto.setMobileNo(user.getMobile());
    userDto.setGender(user.getGender());
    userDto.setDateOfBirth(CommonUtils.getStringDate(user.getDateOfBirth()));
    userDto.setAcademicYear(academicYear);
    userDto.setScopes(user.getScopes());
    userDto.setSchoolId(user.getSchoolId());
    // Role names are compared case-sensitively here, and role-specific fields are filled only when
    // the user has a school; any other role gets only the common fields.
    if (("staff".equals(user.getRole()) || "admin".equals(user.getRole())) && user.getSchoolId() != null) {
      userDto.setLinkedStandardSections(staffService.getLinkedStandardSections(
          user.getUserId(), user.getSchoolId(), academicYear));
      userDto.setPosition(user.getPosition());
      userDto.setDesignation(user.getDesignation());
      userDto.setSubjectId(user.getSubjectId());
    } else if ("student".equals(user.getRole()) && user.getSchoolId() != null) {
      StudentDto dto = studentService.getStudent(user, academicYear);
      userDto.setStandardId(dto.getStandardId());
      userDto.setSectionId(dto.getSectionId());
      userDto.setRollNo(dto.getRegistrationNumber());
      userDto.setParentName(dto.getParentName());
    }

    // Both tokens are signed from the DTO before authToken and refreshToken are set on it.
    String jwtToken = jwtService.generateToken(userDto, Constants.Token.ACCESS_TOKEN);
    String refreshToken = jwtService.generateToken(userDto, Constants.Token.REFRESH_TOKEN);
    userDto.setAuthToken(jwtToken);
    userDto.setRefreshToken(refreshToken);
    return userDto;
  }
  /**
   * All dependencies are final and are set only by this constructor.
   */
  public AuthService(
      final SchoolUserRepository schoolUserRepo,
      final BCryptPasswordEncoder passwordEncoder, final StaffService staffService,
      final SchoolService schoolService, final StudentService studentService,
      final JwtService jwtService, final AccessControlRepository accessControlRepo) {
    this.schoolUserRepo = schoolUserRepo;
    this.passwordEncoder = passwordEncoder;
    this.staffService = staffService;
    this.schoolService = schoolService;
    this.studentService = studentService;
    this.jwtService = jwtService;
    this.accessControlRepo = accessControlRepo;

  }
}
