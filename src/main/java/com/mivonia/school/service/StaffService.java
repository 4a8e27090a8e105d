/*
 * Manages staff records: listing staff and admin users of a school, creating, updating, searching
 * and deleting them, and telling other staff when someone is added. Reads and writes go through
 * SchoolUserRepository, and links to standard sections come from StandardSectionRepository for the
 * school's active academic year. The paginated listing builds its own JPA Criteria queries on the
 * EntityManager rather than using a repository method. Adding staff saves the user first and then
 * notifies the school's active staff and admin users. Deleting checks write permission for the
 * signed-in principal, then either soft-deletes or hard-deletes only when no section still links
 * to the staff member.
 */
package com.mivonia.school.service;

import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.GlobalSearchResultDto;
import com.mivonia.school.dto.NotificationDto;
import com.mivonia.school.dto.StaffDto;
import com.mivonia.school.dto.UserDto;
import com.mivonia.school.exception.InvalidRequestException;
import com.mivonia.school.persistence.SchoolUser;
import com.mivonia.school.persistence.StandardSection;
import com.mivonia.school.repository.SchoolUserRepository;
import com.mivonia.school.repository.StandardSectionRepository;
import com.mivonia.school.repository.SubjectRepository;
import com.mivonia.school.utils.AuthorizationUtils;
import com.mivonia.school.utils.CommonUtils;
import com.mivonia.school.utils.Mapper;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class StaffService {
	
	@Autowired
	private SchoolUserRepository schoolUserRepo;
	
	@Autowired
	private SchoolUserService schoolUserService;
	
	@Autowired
	private StandardSectionRepository standardSectionRepo;
	@Autowired
	private SchoolService schoolService;
	
	@Autowired
	SubjectRepository subjectRepo;
	@Autowired
	private NotificationService notificationService;
	/**
	 * Used only by the paginated getStaff overload, which builds its row and count queries by
	 * hand.
	 */
	@PersistenceContext
	private EntityManager em;
	
	private static Logger logger =  LoggerFactory.getLogger(StaffService.class);
		
	public List<StaffDto> getStaff(long schoolId, boolean includeInactive) {
		// The active academic year is looked up once, so every staff member's linked sections come
		// from the same year.
		String academicYear = schoolService.getActiveAcademicYear(schoolId).getId().getName();
		List<StaffDto> staffList = schoolUserRepo.findAllBySchoolIdAndRoleInOrderByStaffId(schoolId, List.of("staff","admin"))
							.stream().map(Mapper::toStaffDto).toList();
		// The repository returns inactive users too, so they are filtered in memory when the
		// caller does not want them.
		if(!includeInactive) {
			staffList = staffList.stream().filter(staffDto -> staffDto.isActive()).toList();
		}
		// This runs one section query per staff member, so a school with 40 staff issues 40 extra
		// queries.
		staffList.forEach(staff -> staff.setLinkedStandards(getLinkedStandardSections(staff.getId(), schoolId, academicYear)));
		
	    return staffList;
	}
	
	
	public List<UserDto> getStaffUsers(long schoolId, boolean includeInactive) {
		// Keeps a user when includeInactive is true or the user is active, so passing false
		// returns only active staff and admin users.
		return schoolUserRepo.findAllBySchoolIdAndRoleInOrderByStaffId(schoolId, List.of("staff","admin"))
				.stream().filter(e -> includeInactive || e.isActive()).map(e -> Mapper.toUserDto(e)).toList();
	}
	
	public List<Map<String, Long>> getLinkedStandardSections(Long userId, Long schoolId, String academicYear) {
		List<StandardSection> linkedSections = standardSectionRepo.findAllByIdAcademicYearAndLinkedStaffId(academicYear, userId);
		// Each link becomes a two-key map of standard and section ids, and Map.of rejects nulls,
		// so both ids must be set.
		return linkedSections.stream().map(linkedSection ->  Map.of("standardId", linkedSection.getId().getStandardId(), 
				"sectionId", linkedSection.getId().getSectionId()))
				.toList();
	}
	

	public StaffDto addStaff(StaffDto dto, String loggedInUsername) {
		// The username is generated from the name parts and school before mapping, so the saved
		// entity already carries it.
		dto.setUsername(schoolUserService.generateUsername(dto.getFirstName(), dto.getMiddleName(),
				dto.getLastName(), dto.getSchoolId()));
		
		SchoolUser staff = Mapper.toStaff(dto, null, loggedInUsername, "staff");
		
		// The DTO is rebuilt from the saved entity, so the returned value and the notification
		// text use the stored names and ids.
		dto = Mapper.toStaffDto(schoolUserRepo.save(staff));
		SchoolUser loggedInUser = schoolUserRepo.findByUsername(loggedInUsername).orElse(null);
		sendNotifications("STAFF", "ADD_STAFF", dto.getSchoolId(), 
				dto.getFirstName() + " " + dto.getLastName(),
				loggedInUser.getFirstName() + " " + loggedInUser.getLastName());
		return dto;
	}

	public StaffDto updateStaff(StaffDto dto, String loggedInUser) {
				
		Optional<SchoolUser> optional = schoolUserRepo.findById(dto.getId());
		// Only an existing user whose role equals "staff", ignoring case, may be updated here, so
		// an "admin" user is rejected with the same error as a missing id.
		if(optional.isEmpty() ||  !StringUtils.equalsIgnoreCase(optional.get().getRole(), "staff")) {
			logger.error("provided username: {} doesn't have STAFF Role", dto.getStaffId());
			throw new RuntimeException("provided username doesn't have STAFF Role");
		}
		SchoolUser staff = Mapper.toStaff(dto, optional.get(), loggedInUser, "staff");
		// The stored user id is copied onto the mapped entity so that save updates the existing
		// row instead of inserting a new one.
		staff.setUserId(optional.get().getUserId());
		return Mapper.toStaffDto(schoolUserRepo.save(staff));
	}


	public List<GlobalSearchResultDto> searchStaff(Long schoolId, String keyword) {
		return schoolUserRepo.searchUsers(schoolId, "staff", keyword)
				.stream()
				.map(staff -> Mapper.toGlobalSearchResultDto(staff.getUserId(),
						staff.getFullName(), "STAFF",
						null, null, null))
				.toList();
	}

	public boolean checkRegisterId(long schoolId, String staffId) {
		// True when any user in the school already holds this staff id, which lets a caller test
		// for a clash before saving.
		return schoolUserRepo.findBySchoolIdAndStaffId(schoolId, staffId).isPresent();
	}
	
	public Map<String, Boolean> checkDeleteAction(long staffId, Long schoolId) {
		// A staff member still set as the linked staff of any standard section can only be
		// soft-deleted, because a hard delete would leave the link pointing at a removed user.
		if(standardSectionRepo.findFirstByLinkedStaffId(staffId).isPresent()) {
			return Map.of("canBeHardDeleted",false,
					"canBeSoftDeleted",true);
		} else {
			return Map.of("canBeHardDeleted",true,
					"canBeSoftDeleted",true);
		}
	}
	
	public Page<StaffDto> getStaff(Long schoolId, String keyword, boolean inactive, String position, String designation, Pageable pageable) {
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<SchoolUser> cq = cb.createQuery(SchoolUser.class);
		Root<SchoolUser> root = cq.from(SchoolUser.class);
		Root<?> ssRoot = null;

		List<Predicate> predicates = new ArrayList<>();

		if (schoolId != null) {
			predicates.add(cb.equal(root.get("schoolId"), schoolId));
		}

		// Only users with role staff or admin in SchoolUser
		predicates.add(cb.or(cb.equal(root.get("role"), "staff"), cb.equal(root.get("role"), "admin")));

		// Optional name keyword search
		if (StringUtils.isNotBlank(keyword)) {
			// Matching ignores case on both sides: the keyword "Ann" becomes "%ann%" and is
			// compared with the lowercased first, middle and last names.
			String like = "%" + keyword.toLowerCase() + "%";
			Predicate fname = cb.like(cb.lower(root.get("firstName")), like);
			Predicate mname = cb.like(cb.lower(root.get("middleName")), like);
			Predicate lname = cb.like(cb.lower(root.get("lastName")), like);
			predicates.add(cb.or(fname, mname, lname));
		}
		
		// When inactive is false no active filter is added, so active and inactive staff are both
		// returned, and true narrows the result to inactive staff only.
		if(inactive) {
		    Predicate inactiveFilter = cb.equal(root.get("active"), false);
		    predicates.add(inactiveFilter);
		}
		
		if(StringUtils.isNotBlank(position)) {
		    String like = "%" + position.toLowerCase() + "%";
		    Predicate posPredicate = cb.like(cb.lower(root.get("position")), like);
		    predicates.add(posPredicate);
		}
		
		if(StringUtils.isNotBlank(designation)) {
		    String like = "%" + designation.toLowerCase() + "%";
		    Predicate desPredicate = cb.like(cb.lower(root.get("designation")), like);
		    predicates.add(desPredicate);
		}


		cq.where(predicates.toArray(new Predicate[0]));
		
		  if (pageable.getSort().isSorted()) {
		        List<Order> orders = new ArrayList<>();

		        pageable.getSort().forEach(order -> {
		            // Each sort property is used directly as a SchoolUser attribute name, so it
		            // must match an entity field.
		            Path<?> path = root.get(order.getProperty());
		            orders.add(
		                order.isAscending()
		                    ? cb.asc(path)
		                    : cb.desc(path)
		            );
		        });

		        cq.orderBy(orders);
		    }

		TypedQuery<SchoolUser> typedQuery = em.createQuery(cq);

		int pageNumber = pageable.getPageNumber();
		int pageSize = pageable.getPageSize();
		// The offset is page number times page size, so page 2 with size 20 skips 40 rows and
		// returns rows 41 to 60.
		typedQuery.setFirstResult(pageNumber * pageSize);
		typedQuery.setMaxResults(pageSize);

		List<SchoolUser> staffList = typedQuery.getResultList();

		// Map to StaffDto
		List<StaffDto> content = staffList.stream().map(staff -> Mapper.toStaffDto(staff)).toList();

		// Count query for pagination
		CriteriaQuery<Long> countCq = cb.createQuery(Long.class);
		// The count query needs its own root, because predicates built on the row query's root
		// cannot be reused in another query, so each filter is rebuilt here.
		Root<SchoolUser> countRoot = countCq.from(SchoolUser.class);
		Root<?> countSsRoot = null;
		List<Predicate> countPreds = new ArrayList<>();

		if (schoolId != null)
			countPreds.add(cb.equal(countRoot.get("schoolId"), schoolId));
		countPreds.add(cb.or(cb.equal(countRoot.get("role"), "staff"), cb.equal(countRoot.get("role"), "admin")));

		if (org.springframework.util.StringUtils.hasText(keyword)) {
			String like = "%" + keyword.toLowerCase() + "%";
			Predicate fname = cb.like(cb.lower(countRoot.get("firstName")), like);
			Predicate mname = cb.like(cb.lower(countRoot.get("middleName")), like);
			Predicate lname = cb.like(cb.lower(countRoot.get("lastName")), like);
			countPreds.add(cb.or(fname, mname, lname));
		}

		if(inactive) {
		    countPreds.add(cb.equal(countRoot.get("active"), false));
		}

		if(StringUtils.isNotBlank(position)) {
		    countPreds.add(cb.like(cb.lower(countRoot.get("position")), "%" + position.toLowerCase() + "%"));
		}

		if(StringUtils.isNotBlank(designation)) {
		    countPreds.add(cb.like(cb.lower(countRoot.get("designation")), "%" + designation.toLowerCase() + "%"));
		}

		// Counts every matching row without paging, which PageImpl uses for the total element and
		// page counts.
		countCq.select(cb.count(countRoot));
		countCq.where(countPreds.toArray(new Predicate[0]));
		Long total = em.createQuery(countCq).getSingleResult();

		return new PageImpl<>(content, pageable, total);
	}

	public void deleteStaff(long staffId, boolean hardDelete) {
		AuthDto user = (AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		// The write permission check runs only when the user exists, and it uses that user's
		// school id.
		schoolUserRepo.findById(staffId).ifPresent(staff -> AuthorizationUtils.checkStaffWrite(user, staff.getSchoolId(), staffId));
		if(!hardDelete) {
			// A soft delete returns at once and skips the link check, since the record stays in
			// place.
			schoolUserRepo.softDelete(staffId, user.getUsername());
			return;
		}
		// A hard delete is allowed only when checkDeleteAction reports no section link.
		boolean canBeHardDeleted = checkDeleteAction(staffId, user.getSchoolId()).get("canBeHardDeleted");
		if(canBeHardDeleted) {
			schoolUserRepo.deleteById(staffId);
		}
		else {
			throw new InvalidRequestException("The staff with the id: " + staffId + " cannot be hard deleted");
		}
	}
	
	private void sendNotifications(String notificationModule, String notificationType, Long schoolId, String staffName, String addedBy) {
		String currentTime = CommonUtils.getStringDate(LocalDateTime.now());
		Map<String, Object> data =  Map.of("message", "New staff member " + staffName + " was added by " + addedBy,
		"schoolId", schoolId,
		"notificationModule",notificationModule,
		"notificationType", notificationType,
		"createdAt",currentTime
		);
		// Recipients are the school's active staff and admin users, which includes the user who
		// made the addition if they are active. Each gets its own unread notification that shares
		// one data map.
		List<NotificationDto> notifications = getStaffUsers(schoolId, false).stream().map(staff -> {
			NotificationDto dto = new NotificationDto();
			dto.setData(data);
			dto.setRead(false);
			dto.setUserId(staff.getId());
			return dto;
		}).toList();
		
		notificationService.addNotifications(notifications);
	}

}
