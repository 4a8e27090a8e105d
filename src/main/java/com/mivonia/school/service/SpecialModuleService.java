/*
 * Manages three kinds of per-user, per-academic-year records for school modules: user
 * configurations, access controls that grant standards and sections, and access requests that ask
 * for such grants. Each write takes the logged-in username from the Spring Security principal,
 * cast to AuthDto, and stamps it with the current time as the added or updated user. Deletes only
 * mark records inactive or cancelled. A new access request starts as PENDING and notifies the
 * school's admin. When an update sets a request to APPROVED, its lists are merged into the user's
 * access control through addAccessControl, and the requester is notified. Access control changes
 * first pass checkAccessControlWrite, which finds the target user's school through the school user
 * repository.
 */
package com.mivonia.school.service;

import com.mivonia.school.dto.AccessControlDto;
import com.mivonia.school.dto.AccessRequestDto;
import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.GlobalSearchResultDto;
import com.mivonia.school.dto.NotificationDto;
import com.mivonia.school.dto.UserConfigurationDto;
import com.mivonia.school.exception.InvalidRequestException;
import com.mivonia.school.exception.ResourceNotFoundException;
import com.mivonia.school.persistence.AccessControl;
import com.mivonia.school.persistence.AccessRequest;
import com.mivonia.school.persistence.School;
import com.mivonia.school.persistence.SchoolUser;
import com.mivonia.school.persistence.UserConfiguration;
import com.mivonia.school.persistence.embedded.AccessControlId;
import com.mivonia.school.persistence.embedded.UserConfigurationId;
import com.mivonia.school.repository.AccessControlRepository;
import com.mivonia.school.repository.AccessRequestRepository;
import com.mivonia.school.repository.SchoolRepository;
import com.mivonia.school.repository.SchoolUserRepository;
import com.mivonia.school.repository.UserConfigurationRepository;
import com.mivonia.school.utils.AuthorizationUtils;
import com.mivonia.school.utils.CommonUtils;
import com.mivonia.school.utils.Mapper;

import jakarta.transaction.Transactional;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Lombok generates one constructor that takes all seven fields, which Spring uses to inject them.
 */
@Service
@AllArgsConstructor
public class SpecialModuleService {
  private UserConfigurationRepository userConfigurationRepo;

  private AccessControlRepository accessControlRepo;

  private AccessRequestRepository accessRequestRepo;

  /**
   * Used only to fill in a missing academic year from the school's active academic year.
   */
  private SchoolService schoolService;

  private final SchoolRepository schoolRepository;

  private final NotificationService notificationService;

  /**
   * Finds the target user's school for the write check, and finds the people who get request
   * notifications.
   */
  private final SchoolUserRepository schoolUserRepo;

  /**
   * Only active rows for this username and academic year are returned, so configs soft-deleted by
   * deleteUserConfig no longer appear; schoolId plays no part in the lookup.
   */
  public List<UserConfigurationDto> getUserConfigs(String username, Long schoolId, String academicYear) {
    List<UserConfiguration> userConfigs = userConfigurationRepo.findByIdUsernameAndIdAcademicYearAndActive(username,
        academicYear, true);

    return userConfigs.stream().map(userConfig -> Mapper.toUserConfigDto(userConfig)).toList();
  }

  /**
   * The added and updated fields both get the current time and the logged-in user, because these
   * are new rows.
   */
  public List<UserConfigurationDto> addUserConfigs(List<UserConfigurationDto> dtos) {

    String username = ((AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername();
    List<UserConfiguration> userConfigs = dtos.stream().map(dto -> {
      // A blank academic year is filled in on the caller's dto itself from the active year of
      // dto.getSchoolId(), before mapping, so the saved key always has a year.
      if (StringUtils.isBlank(dto.getAcademicYear())) {
        dto.setAcademicYear(schoolService.getActiveAcademicYear(dto.getSchoolId()).getId().getName());
      }
      return Mapper.toUserConfig(dto, LocalDateTime.now(), username, LocalDateTime.now(), username);
    }).toList();

    userConfigs = userConfigurationRepo.saveAll(userConfigs);

    return userConfigs.stream().map(userConfig -> Mapper.toUserConfigDto(userConfig)).toList();
  }

  public List<UserConfigurationDto> updateUserConfigs(List<UserConfigurationDto> dtos) {

    String username = ((AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername();

    // Each dto is matched to its stored row by the composite key of username, module name and
    // academic year; a key that is not found throws and stops the remaining items.
    return dtos.stream().map(dto -> {

      UserConfigurationId id = new UserConfigurationId();
      id.setUsername(dto.getUsername());
      id.setModuleName(dto.getModuleName());
      id.setAcademicYear(dto.getAcademicYear());
      UserConfiguration originalUserConfig = userConfigurationRepo.findById(id)
          .orElseThrow(() -> new ResourceNotFoundException("Unable to find the User Config with the username: "
              + dto.getUsername() + " academic year: " + dto.getAcademicYear() + " and module: " + dto.getModuleName()));
      // The added date and added-by values are copied from the stored row, so an update never
      // changes who created the config or when.
      UserConfiguration userConfiguration = Mapper.toUserConfig(dto, originalUserConfig.getAddedDate(),
          originalUserConfig.getAddedBy(), LocalDateTime.now(), username);
      userConfiguration = userConfigurationRepo.save(userConfiguration);
      return Mapper.toUserConfigDto(userConfiguration);
    }).toList();
  }

  public void deleteUserConfig(String username, String academicYear, String moduleName) {
    String loggedInUsername = ((AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal())
        .getUsername();

    UserConfigurationId id = new UserConfigurationId();
    id.setUsername(username);
    id.setModuleName(moduleName);
    id.setAcademicYear(academicYear);
    UserConfiguration userConfiguration = userConfigurationRepo.findById(id)
        .orElseThrow(() -> new ResourceNotFoundException("Unable to find the User Config with the username: "
            + username + " academic year: " + academicYear + " and module: " + moduleName));
    // This is a soft delete: the row stays, and getUserConfigs skips it because it filters on
    // active.
    userConfiguration.setActive(false);
    userConfiguration.setUpdatedBy(loggedInUsername);
    userConfiguration.setUpdatedDate(LocalDateTime.now());
    userConfiguration = userConfigurationRepo.save(userConfiguration);
  }

  /**
   * A non-empty username takes priority and returns that user's active grants for the year across
   * all modules, ignoring schoolId and moduleName. Otherwise a module name returns every active
   * grant for that module, year and school. If both are empty, InvalidRequestException is thrown.
   */
  public List<AccessControlDto> getAccessControls(String username, Long schoolId, String academicYear,
      String moduleName) {
    if (StringUtils.isNotEmpty(username)) {
      List<AccessControl> accessControlList = accessControlRepo.findByIdUsernameAndIdAcademicYearAndActive(username,
          academicYear, true);
      return accessControlList.stream().map(accessControl -> Mapper.toAccessControlDto(accessControl)).toList();
    }

    if (StringUtils.isNotEmpty(moduleName)) {
      List<AccessControl> accessControlList = accessControlRepo
          .findByIdModuleNameAndIdAcademicYearAndSchoolIdAndActive(moduleName, academicYear, schoolId, true);
      return accessControlList.stream().map(accessControl -> Mapper.toAccessControlDto(accessControl)).toList();
    }

    throw new InvalidRequestException("username or module name should not be null");
  }

  public AccessControlDto addAccessControl(AccessControlDto dto, boolean replace) {

    String loggedInUsername = ((AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal())
        .getUsername();
    // The permission check runs before any lookup, so an unauthorised caller cannot learn whether
    // a grant exists.
    checkAccessControlWrite(dto.getUsername());
    AccessControl accessControl = Mapper.toAccessControl(dto, LocalDateTime.now(), loggedInUsername,
        LocalDateTime.now(), loggedInUsername);

    AccessControl existingAccessControl = accessControlRepo.findById(accessControl.getId()).orElse(null);

    // Merging happens only when an active grant with the same id exists and replace is false.
    // Otherwise the new lists overwrite the stored row under the same id, which also brings back
    // an inactive grant. Example: stored standards [1, 2] plus incoming [2, 3] give [1, 2, 2, 3],
    // because the lists are joined without removing duplicates.
    if (existingAccessControl != null && existingAccessControl.isActive() && !replace) {
      List<String> finalStandardList = new ArrayList<>();

      List<String> finalSectionList = new ArrayList<>();

      // Null lists on either side are treated as empty, so merging a grant that has only standards
      // still keeps its stored sections.
      if (existingAccessControl.getStandardList() != null) {
        finalStandardList.addAll(existingAccessControl.getStandardList());
      }

      if (accessControl.getStandardList() != null) {
        finalStandardList.addAll(accessControl.getStandardList());
      }

      if (existingAccessControl.getSectionList() != null) {
        finalSectionList.addAll(existingAccessControl.getSectionList());
      }

      if (accessControl.getSectionList() != null) {
        finalSectionList.addAll(accessControl.getSectionList());
      }

      accessControl.setSectionList(finalSectionList);
      accessControl.setStandardList(finalStandardList);

    }

    accessControl = accessControlRepo.save(accessControl);
    return Mapper.toAccessControlDto(accessControl);
  }

  public AccessControlDto updateAccessControl(AccessControlDto dto) {
    String loggedInUsername = ((AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal())
        .getUsername();

    // The id has the same three-part key as the one addAccessControl builds from the dto, so this
    // looks up the same row.
    AccessControlId id = new AccessControlId();
    id.setUsername(dto.getUsername());
    id.setModuleName(dto.getModuleName());
    id.setAcademicYear(dto.getAcademicYear());
    AccessControl originalAccessControl = accessControlRepo.findById(id)
        .orElseThrow(() -> new ResourceNotFoundException("Unable to find the Access Control with the username: "
            + dto.getUsername() + " academic year: " + dto.getAcademicYear() + " and module: " + dto.getModuleName()));
    // The check runs after the lookup, so a missing grant gives not-found before any permission
    // error.
    checkAccessControlWrite(dto.getUsername());
    // Unlike addAccessControl, nothing is merged here: the dto's standard and section lists fully
    // replace the stored ones, and only the original creator fields are kept.
    AccessControl updatedAccessControl = Mapper.toAccessControl(dto, originalAccessControl.getAddedDate(),
        originalAccessControl.getAddedBy(), LocalDateTime.now(), loggedInUsername);
    updatedAccessControl = accessControlRepo.save(updatedAccessControl);
    return Mapper.toAccessControlDto(updatedAccessControl);
  }

  public void deleteAccessControl(String username, String academicYear, String moduleName) {
    String loggedInUsername = ((AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal())
        .getUsername();
    AccessControlId id = new AccessControlId();
    id.setUsername(username);
    id.setModuleName(moduleName);
    id.setAcademicYear(academicYear);
    AccessControl accessControl = accessControlRepo.findById(id)
        .orElseThrow(() -> new ResourceNotFoundException("Unable to find the Access Control with the username: "
            + username + " academic year: " + academicYear + " and module: " + moduleName));
    // Soft delete: the row stays, but getAccessControls no longer returns it, and a later
    // addAccessControl overwrites it instead of merging into it.
    checkAccessControlWrite(username);

    accessControl.setActive(false);
    accessControl.setUpdatedDate(LocalDateTime.now());
    accessControl.setUpdatedBy(loggedInUsername);
    accessControlRepo.save(accessControl);
  }

  public List<AccessRequestDto> getAccessRequests(String username, Long schoolId) {
    List<AccessRequest> accessRequests = new ArrayList<>();
    // A null username lists the whole school's requests; otherwise schoolId is ignored and only
    // that user's requests are returned.
    if (username == null) {
      accessRequests = accessRequestRepo.findAllBySchoolId(schoolId);
    } else {
      accessRequests = accessRequestRepo.findAllByUsername(username);
    }

    // Requests with PENDING status, in any letter case, come first; other statuses follow in
    // case-sensitive alphabetical order, and requests with the same status are sorted by updated
    // date, oldest first. Example: APPROVED(t2), PENDING(t3), CANCELLED(t1), PENDING(t1) becomes
    // PENDING(t1), PENDING(t3), APPROVED(t2), CANCELLED(t1).
    return accessRequests.stream().sorted((accessRequest1, accessRequest2) -> {
      if (StringUtils.equalsIgnoreCase(accessRequest1.getStatus(), accessRequest2.getStatus())) {
        return accessRequest1.getUpdatedDate().compareTo(accessRequest2.getUpdatedDate());
      } else if ("PENDING".equalsIgnoreCase(accessRequest1.getStatus())) {
        return -1;
      } else if ("PENDING".equalsIgnoreCase(accessRequest2.getStatus())) {
        return 1;
      }
      return StringUtils.compare(accessRequest1.getStatus(), accessRequest2.getStatus());
    }).map(accessRequest -> Mapper.toAccessRequestDto(accessRequest)).toList();
  }

  public AccessRequestDto addAccessRequest(AccessRequestDto dto) {
    String loggedInUsername = ((AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal())
        .getUsername();
    // Whatever status the caller sent is overwritten, so every new request starts as PENDING.
    dto.setStatus("PENDING");
    AccessRequest accessRequest = Mapper.toAccessRequest(dto, LocalDateTime.now(), loggedInUsername,
        LocalDateTime.now(), loggedInUsername);
    // The request is saved before notifying so that the notification can carry the generated
    // request id.
    accessRequest = accessRequestRepo.save(accessRequest);
    sendNotifications(accessRequest);
    return Mapper.toAccessRequestDto(accessRequest);
  }

  public AccessRequestDto updateAccessRequest(AccessRequestDto dto) {
    String loggedInUsername = ((AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal())
        .getUsername();

    AccessRequest originalAccessRequest = accessRequestRepo.findById(dto.getId())
        .orElseThrow(() -> new ResourceNotFoundException("Unable to find the Access Request with the id: " + dto.getId()));
    // The dto's status and other fields replace the stored ones; only the added date and added-by
    // values come from the original row.
    AccessRequest accessRequest = Mapper.toAccessRequest(dto, originalAccessRequest.getAddedDate(),
        originalAccessRequest.getAddedBy(), LocalDateTime.now(), loggedInUsername);
    accessRequest = accessRequestRepo.save(accessRequest);

    // On approval the request's lists are added to the user's access control in merge mode. Any
    // active grant for the same user, module and year is extended rather than replaced.
    // addAccessControl also runs the admin write check against the approving user.
    if (accessRequest.getStatus().equalsIgnoreCase("APPROVED")) {
      AccessControlDto accessControlDto = new AccessControlDto();
      accessControlDto.setUsername(accessRequest.getUsername());
      accessControlDto.setSchoolId(accessRequest.getSchoolId());
      accessControlDto.setModuleName(accessRequest.getModuleName());
      accessControlDto.setStandardList(accessRequest.getStandardList());
      accessControlDto.setSectionList(accessRequest.getSectionList());
      accessControlDto.setAcademicYear(accessRequest.getAcademicYear());
      accessControlDto.setActive(true);
      addAccessControl(accessControlDto, false);
    }
    AccessRequestDto updatedAccessRequestDto = Mapper.toAccessRequestDto(accessRequest);
    // The notification depends on the saved status: an update that leaves the request PENDING
    // notifies the school admin again, and any other status notifies the requester.
    sendNotifications(accessRequest);
    return updatedAccessRequestDto;
  }

  public void deleteAccessRequest(long id) {
    String loggedInUsername = ((AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal())
        .getUsername();
    AccessRequest accessRequest = accessRequestRepo.findById(id)
        .orElseThrow(() -> new ResourceNotFoundException("Unable to find the Access Request with the id: " + id));
    // The request is kept with a CANCELLED status and no notification is sent, unlike the add and
    // update paths.
    accessRequest.setStatus("CANCELLED");
    accessRequest.setUpdatedBy(loggedInUsername);
    accessRequest.setUpdatedDate(LocalDateTime.now());
    accessRequestRepo.save(accessRequest);
  }

  /**
   * Each dto is saved with replace set to true, so its lists overwrite a stored grant instead of
   * being merged. Because the whole list runs in one transaction, a runtime exception on a later
   * item, such as a failed write check, rolls back the saves made for earlier items.
   */
  @Transactional
  public List<AccessControlDto> addAccessControlBulk(List<AccessControlDto> dtos) {
    return dtos.stream().map(dto -> addAccessControl(dto, true)).toList();
  }

  @Transactional
  public List<AccessControlDto> updateAccessControlBulk(List<AccessControlDto> dtos) {
    return dtos.stream().map(dto -> addAccessControl(dto, true)).toList();
  }

  /** Only a super admin or an admin of the school of the user whose access control it is may change it. */
  private void checkAccessControlWrite(String username) {
    // The school is taken from the target user's school user row; if that user has no row, null is
    // passed as the school id.
    AuthorizationUtils.checkUpdateAdmin((AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal(),
        schoolUserRepo.findByUsername(username).map(SchoolUser::getSchoolId).orElse(null));
  }

  /**
   * This matches the keyword as a case-insensitive substring of access request descriptions within
   * one school. It tags each result as ACCESS_REQUESTS and uses the first note as the extra text,
   * or null when the notes are null or empty.
   */
  public List<GlobalSearchResultDto> searchAccessControl(Long schoolId, String keyword) {
    return accessRequestRepo.findAllBySchoolIdAndDescriptionContainingIgnoreCase(schoolId, keyword).stream()
        .map(accessRequest -> Mapper.toGlobalSearchResultDto(accessRequest.getId(), accessRequest.getDescription(),
            "ACCESS_REQUESTS", CollectionUtils.isNotEmpty(accessRequest.getNotes()) ? accessRequest.getNotes().get(0) : null,
            null,
            null))
        .toList();
  }

  public void sendNotifications(AccessRequest accessRequest) {
    String currentTime = CommonUtils.getStringDate(LocalDateTime.now());
    // A PENDING request notifies only the school's admin, the single id put into ids. The message
    // names the requester as "first, last" and includes the requester's user id.
    if (accessRequest.getStatus().equalsIgnoreCase("PENDING")) {
      List<Long> ids = new ArrayList<>();
      SchoolUser user = schoolUserRepo.findByUsername(accessRequest.getUsername()).get();
      String requestorName = user.getFirstName() + ", " + user.getLastName();
      ids.add(schoolRepository.findById(accessRequest.getSchoolId()).get().getAdminId());
      List<NotificationDto> notifications = ids.stream().<NotificationDto>map(id -> {
        NotificationDto dto = new NotificationDto();
        // Map.of throws NullPointerException if any value is null, so the request id and the
        // requester's user id must be set here.
        dto.setData(Map.of("message", "A new request has been raised by " + requestorName, "requestorId",
            user.getUserId(), "accessRequestId", accessRequest.getId(), "notificationModule", "ACCESS_REQUEST",
            "notificationType", "RAISE_ACCESS_REQUEST", "createdAt", currentTime));
        dto.setRead(false);
        dto.setUserId(id);
        return dto;
      }).toList();
      notificationService.addNotifications(notifications);
    } else {
      SchoolUser user = schoolUserRepo.findByUsername(accessRequest.getUsername()).get();
      NotificationDto dto = new NotificationDto();
      dto.setData(Map.of("message", "Your support request has been resolved", "accessRequestId",
          accessRequest.getId(), "notificationModule", "ACCESS_REQUEST",
          "notificationType", "UPDATE_ACCESS_REQUEST", "createdAt", currentTime));
      dto.setRead(false);
      dto.setUserId(user.getUserId());
      notificationService.addNotifications(List.of(dto));
    }
  }
}
