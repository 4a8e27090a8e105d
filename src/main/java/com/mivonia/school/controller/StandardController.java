/*
 * Exposes REST endpoints under api/v1/standard to create, update and list a school's standards.
 * Each handler reads the caller's AuthDto from the security context, checks it with
 * AuthorizationUtils against the school id, and then calls StandardService.
 */
package com.mivonia.school.controller;

import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.StandardDto;
import com.mivonia.school.service.StandardService;
import com.mivonia.school.utils.AuthorizationUtils;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/v1/standard")
@SecurityRequirement(name = "bearerAuth")
public class StandardController {

	@Autowired
	private StandardService standardService;


	@PostMapping
	public ResponseEntity<StandardDto> createStandard(@RequestBody StandardDto dto) {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		AuthorizationUtils.checkStandardWrite(authDto, dto.getSchoolId(), dto.getStandardId());
		// Create and update both go through createStandard, with false on this path and true on
		// the update path, and the caller's username is passed along.
		StandardDto savedDto = standardService.createStandard(dto, authDto.getUsername(), false);
		return new ResponseEntity<>(savedDto, HttpStatus.CREATED);
	}

	@PutMapping("update")
	public ResponseEntity<StandardDto> updateStandard(@RequestBody StandardDto dto) {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		AuthorizationUtils.checkStandardWrite(authDto, dto.getSchoolId(), dto.getStandardId());
		StandardDto savedDto = standardService.createStandard(dto, authDto.getUsername(), true);
		// The update response uses status 201, the same as creation.
		return new ResponseEntity<>(savedDto, HttpStatus.CREATED);
	}

	@GetMapping("{schoolId}")
	public ResponseEntity<?> getAllStandards(@PathVariable Long schoolId) {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		// Listing standards is guarded by checkSectionRead, so a caller who may read a school's
		// sections may also list its standards.
		AuthorizationUtils.checkSectionRead(authDto, schoolId);
		return new ResponseEntity<>(standardService.getAllStandards(schoolId), HttpStatus.OK);
	}
}
