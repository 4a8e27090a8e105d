/*
 * Handles student records under api/v1/student: adding, updating, listing, register-id checks and
 * deletion. Adding and updating can also place the student in a section. When the request names
 * both a standard and a section, the controller looks up the school's active academic year through
 * SchoolService. It builds a SectionStudent keyed by student, year and school, and saves it
 * through SectionService after the student itself is saved. Most handlers first check the caller's
 * AuthDto with AuthorizationUtils.
 */
package com.mivonia.school.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.StudentDto;
import com.mivonia.school.persistence.SectionStudent;
import com.mivonia.school.persistence.embedded.SectionStudentId;
import com.mivonia.school.service.SchoolService;
import com.mivonia.school.service.SectionService;
import com.mivonia.school.service.StudentService;
import com.mivonia.school.service.impl.FileManagerService;
import com.mivonia.school.utils.AuthorizationUtils;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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

@RequestMapping("api/v1/student")
@SecurityRequirement(name = "bearerAuth")
@RestController
public class StudentController {

	private StudentService studentService;

	private SectionService sectionService;

	private SchoolService schoolService;

	private FileManagerService fileManagerService;

	private static Logger logger = LoggerFactory.getLogger(StudentController.class);

	@PostMapping
	public ResponseEntity<StudentDto> addStudent(@RequestBody StudentDto dto) throws JsonProcessingException {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		AuthorizationUtils.checkStudentWrite(authDto, dto.getSchoolId(), null);
		// The student is saved first because the section record needs the id from savedDto.
		StudentDto savedDto = studentService.addNewStudent(dto);
		// Both ids must be present. With standardId 3 and sectionId null, for example, no section
		// record is written and the response gets no placement from this step.
		if (dto.getStandardId() != null && dto.getSectionId() != null) {
			SectionStudent sectionStudent = new SectionStudent();
			// The academic year stored in the key is the name part of the active academic year's
			// id for the request's school.
			final String activeAcademicYear = schoolService.getActiveAcademicYear(dto.getSchoolId()).getId().getName();
			sectionStudent.setId(SectionStudentId.builder().studentId(savedDto.getId())
					.academicYear(activeAcademicYear).schoolId(savedDto.getSchoolId()).build());
			// The registration number doubles as the roll number in the section record.
			sectionStudent.setRollNo(dto.getRegistrationNumber());
			sectionStudent.setSectionId(dto.getSectionId());
			sectionStudent.setStandardId(dto.getStandardId());

			sectionService.addStudentToSection(sectionStudent);

			// The placement is copied onto the returned DTO so the response shows the standard and
			// section just assigned.
			savedDto.setStandardId(dto.getStandardId());
			savedDto.setSectionId(dto.getSectionId());
		}
		return new ResponseEntity<>(savedDto, HttpStatus.CREATED);
	}

	@PatchMapping
	public ResponseEntity<StudentDto> updateStudent(@RequestBody StudentDto dto) throws JsonProcessingException {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		// On update the target student id comes from the body, so the body must carry the id being
		// changed.
		AuthorizationUtils.checkStudentWrite(authDto, dto.getSchoolId(), dto.getId());

		StudentDto savedDto = studentService.updateStudent(dto);
		if (dto.getStandardId() != null && dto.getSectionId() != null) {
			SectionStudent sectionStudent = new SectionStudent();
			final String activeAcademicYear = schoolService.getActiveAcademicYear(dto.getSchoolId()).getId().getName();
			// Unlike addStudent, the key uses the request's id and school id, while the roll
			// number comes from the saved DTO's registration number.
			sectionStudent.setId(SectionStudentId.builder().studentId(dto.getId()).academicYear(activeAcademicYear)
					.schoolId(dto.getSchoolId()).build());
			sectionStudent.setRollNo(savedDto.getRegistrationNumber());
			sectionStudent.setSectionId(dto.getSectionId());
			sectionStudent.setStandardId(dto.getStandardId());

			// Placement runs only after updateStudent returns; if the update throws, no section
			// record is written.
			sectionService.addStudentToSection(sectionStudent);
			savedDto.setStandardId(dto.getStandardId());
			savedDto.setSectionId(dto.getSectionId());
		}
		return new ResponseEntity<>(savedDto, HttpStatus.OK);
	}

	@GetMapping("{schoolId}/students")
	public List<StudentDto> getStudents(@PathVariable long schoolId, @RequestParam(required = false, defaultValue = "false") boolean includeInactive) {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		AuthorizationUtils.checkStudentRead(authDto, schoolId);
		return studentService.getStudents(schoolId, includeInactive);
	}

	@GetMapping("checkRegisterId")
	public boolean checkRegisterId(@RequestParam long schoolId, @RequestParam String keyword) {
		return studentService.checkRegisterId(schoolId, keyword);
	}

	@GetMapping("checkDeleteAction")
	public Map<String, Boolean> checkDeleteAction(@RequestParam long studentId, @RequestParam long schoolId) {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		// Only read permission is checked before reporting which delete actions the service allows
		// for this student.
		AuthorizationUtils.checkStudentRead(authDto, schoolId);
		return studentService.checkDeleteAction(studentId, schoolId);
	}

	@DeleteMapping("{studentId}")
	public void deleteStudent(@PathVariable long studentId, @RequestParam boolean hardDelete) {
		studentService.deleteStudent(studentId, hardDelete);
	}

	public StudentController(final StudentService studentService, final SectionService sectionService,
							 final SchoolService schoolService, final FileManagerService fileManagerService) {
		this.studentService = studentService;
		this.sectionService = sectionService;
		this.schoolService = schoolService;
		this.fileManagerService = fileManagerService;
	}
}
