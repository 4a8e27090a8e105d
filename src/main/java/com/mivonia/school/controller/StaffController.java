/*
 * Serves REST endpoints under api/v1/staff to list, add, update and delete a school's staff, and
 * to check whether a staff id is taken or a staff member can be removed. Most handlers first read
 * the caller's AuthDto from the security context. They pass it with the school id to
 * AuthorizationUtils before delegating to StaffService, and the services arrive through the
 * constructor.
 */
package com.mivonia.school.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.StaffDto;
import com.mivonia.school.service.SchoolUserService;
import com.mivonia.school.service.StaffService;
import com.mivonia.school.utils.AuthorizationUtils;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/v1/staff")
@SecurityRequirement(name = "bearerAuth")
public class StaffController {

	private StaffService staffService;
	private SchoolUserService schoolUserService;

	@GetMapping("{schoolId}")
	public List<StaffDto> getStaff(@PathVariable long schoolId, @RequestParam(required = false, defaultValue = "false") boolean includeInactive) {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		AuthorizationUtils.checkStaffRead(authDto, schoolId);
		// Without the includeInactive parameter the service is called with false.
		return staffService.getStaff(schoolId, includeInactive);
	}

	@PostMapping
	public ResponseEntity<StaffDto> addStaff(@RequestBody StaffDto dto) throws JsonProcessingException {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		// No staff id exists yet when adding, so null is passed as the target user; the caller's
		// username goes to the service alongside the DTO.
		AuthorizationUtils.checkStaffWrite(authDto, dto.getSchoolId(), null);
		return new ResponseEntity<>(staffService.addStaff(dto, authDto.getUsername()), HttpStatus.CREATED);
	}

	@PatchMapping("updateStaff/{userId}")
	public StaffDto updateStaffDetails(@RequestBody StaffDto dto, @PathVariable long userId) throws JsonProcessingException {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		// The id in the path decides the target. It is checked for write access and then copied
		// onto the DTO, overwriting any id the body carried, so the service updates the user named
		// in the URL.
		AuthorizationUtils.checkStaffWrite(authDto, dto.getSchoolId(), userId);
		dto.setId(userId);

		return staffService.updateStaff(dto, authDto.getUsername());
	}

	@GetMapping("checkStaffId")
	public boolean checkRegisterId(@RequestParam long schoolId, @RequestParam String keyword) {
		return staffService.checkRegisterId(schoolId, keyword);
	}

	@GetMapping("checkDeleteAction")
	public Map<String, Boolean> checkDeleteAction(@RequestParam long staffId, @RequestParam long schoolId) {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		// Only read permission is checked before the service's map of flags for this staff member
		// is returned.
		AuthorizationUtils.checkStaffRead(authDto, schoolId);
		return staffService.checkDeleteAction(staffId, schoolId);
	}

	@DeleteMapping("{staffId}")
	public void deleteStaff(@PathVariable long staffId, @RequestParam boolean hardDelete) {
		staffService.deleteStaff(staffId, hardDelete);
	}

	public StaffController(final StaffService staffService, final SchoolUserService schoolUserService) {
		this.staffService = staffService;
		this.schoolUserService = schoolUserService;
	}
}
