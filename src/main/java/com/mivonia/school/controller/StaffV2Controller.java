/*
 * Serves a paged, filterable staff listing under api/v2/staff. Once the caller's read permission
 * for the school is checked, the keyword, position, designation and inactive filters and the
 * Pageable go to StaffService.
 */
package com.mivonia.school.controller;

import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.StaffDto;
import com.mivonia.school.service.StaffService;
import com.mivonia.school.utils.AuthorizationUtils;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("api/v2/staff")
@SecurityRequirement(name = "bearerAuth")
@RestController
public class StaffV2Controller {

	/**
	 * Spring builds the Pageable from the page, size and sort request parameters. A missing
	 * inactive parameter binds as false because it is a primitive boolean.
	 */
	@GetMapping("{schoolId}")
	public Page<StaffDto> getStaff(@PathVariable long schoolId,
								   @RequestParam(required = false) String keyword,
								   @RequestParam(required = false) String position,
								   @RequestParam(required = false) String designation,
								   @RequestParam(required = false) boolean inactive,
								   Pageable pageable) {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		AuthorizationUtils.checkStaffRead(authDto, schoolId);
		// The argument order differs from this method's signature: inactive is passed before
		// position and designation.
		return staffService.getStaff(schoolId, keyword, inactive, position, designation, pageable);
	}

	StaffService staffService;

	public StaffV2Controller(final StaffService staffService) {
		this.staffService = staffService;
	}
}
