/*
 * Exposes REST endpoints under api/v1/section to create and update sections, place a student in a
 * section and list a school's sections. Each handler reads the caller's AuthDto from the Spring
 * Security context. It runs the matching AuthorizationUtils check with the school and section ids
 * it will touch, and only then calls SectionService, so a failed check stops the request before
 * any service work.
 */
package com.mivonia.school.controller;

import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.SectionDto;
import com.mivonia.school.persistence.SectionStudent;
import com.mivonia.school.service.SectionService;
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
@RequestMapping("api/v1/section")
@SecurityRequirement(name = "bearerAuth")
public class SectionController {

	@Autowired
	private SectionService sectionService;


	@PostMapping
	public ResponseEntity<SectionDto> createSection(@RequestBody SectionDto dto) {
		// The cast relies on the authenticated principal being an AuthDto; any other principal
		// type throws ClassCastException here.
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		AuthorizationUtils.checkSectionWrite(authDto, dto.getSchoolId(), dto.getSectionId());
		// Create and update share SectionService.createSection. The only difference is false here
		// and true in updateSection, and the returned DTO replaces the request body in the
		// response.
		dto = sectionService.createSection(dto, authDto.getUsername(), false);
		return new ResponseEntity<>(dto, HttpStatus.CREATED);
	}


	@PutMapping
	ResponseEntity<SectionDto> updateSection(@RequestBody SectionDto dto) {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		AuthorizationUtils.checkSectionWrite(authDto, dto.getSchoolId(), dto.getSectionId());
		dto = sectionService.createSection(dto, authDto.getUsername(), true);
		return new ResponseEntity<SectionDto>(dto, HttpStatus.OK);
	}

	@PostMapping("{sectionId}/add/student")
	public ResponseEntity<SectionStudent> addStudentToSection(@RequestBody SectionStudent sectionStudent, @PathVariable long sectionId) {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		// The school id comes from the body's embedded id, so a body without an id throws
		// NullPointerException here. The path sectionId is used only for this check, and the body
		// is then saved as sent.
		AuthorizationUtils.checkStudentSectionWrite(authDto, sectionStudent.getId().getSchoolId(), sectionId, sectionStudent.getStandardId());
		SectionStudent savedSecStudent = sectionService.addStudentToSection(sectionStudent);
		return new ResponseEntity<>(savedSecStudent, HttpStatus.CREATED);
	}

	@GetMapping("/{schoolId}")
	public ResponseEntity<?> getSections(@PathVariable Long schoolId) {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		AuthorizationUtils.checkSectionRead(authDto, schoolId);
		// The school id is a boxed Long taken from the path, and the service result goes back with
		// status 200.
		return ResponseEntity.ok(sectionService.getAllSections(schoolId));
	}
}
