/*
 * Serves a paged student listing under api/v2/student, filtered by optional standard, section,
 * keyword and inactive flag. The caller's read permission for the school is checked through
 * AuthorizationUtils first.
 */
package com.mivonia.school.controller;

import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.StudentDto;
import com.mivonia.school.service.SchoolService;
import com.mivonia.school.service.SectionService;
import com.mivonia.school.service.StudentService;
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

@RequestMapping("api/v2/student")
@SecurityRequirement(name = "bearerAuth")
@RestController
public class StudentV2Controller {

	private StudentService studentService;
	private SectionService sectionService;
	private SchoolService schoolService;

	/**
	 * standardId and sectionId are boxed and arrive as null when absent. inactive is a primitive
	 * boolean that Spring binds as false when missing. The Pageable is built from the page, size
	 * and sort parameters.
	 */
	@GetMapping("{schoolId}/students")
	public Page<StudentDto> getStudents(@PathVariable long schoolId,
										  @RequestParam(required = false) Long standardId,
										  @RequestParam(required = false) Long sectionId,
										  @RequestParam(required = false) String keyword,
										  @RequestParam(required = false) boolean inactive,
										  Pageable pageable) {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		AuthorizationUtils.checkStudentRead(authDto, schoolId);
		// The filters go to the service in the order they are declared here, followed by the
		// Pageable.
		return studentService.getStudents(schoolId, standardId, sectionId, keyword, inactive, pageable);
	}

	public StudentV2Controller(final StudentService studentService, final SectionService sectionService,
							 final SchoolService schoolService) {
		this.studentService = studentService;
		this.sectionService = sectionService;
		this.schoolService = schoolService;
	}
}
