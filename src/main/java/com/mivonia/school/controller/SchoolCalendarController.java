package com.mivonia.school.controller;

import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.SchoolCalendarDto;
import com.mivonia.school.service.SchoolCalendarService;
import com.mivonia.school.utils.AuthorizationUtils;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller class to provide requests for school calendar.
 */
@RestController
@RequestMapping("api/v1/calendar")
@SecurityRequirement(name = "bearerAuth")
public class SchoolCalendarController {

	@Autowired
	private SchoolCalendarService schoolCalendarService;

	/**
	 * Request to get school events for the specified school and for the specified date range
	 * 
	 * @param schoolId
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	@GetMapping
	public List<SchoolCalendarDto> getSchoolEvents(@RequestParam long schoolId, @RequestParam String startDate,
			@RequestParam String endDate) {
		AuthDto authDto = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		AuthorizationUtils.checkSchoolEventRead(authDto, schoolId);
		return schoolCalendarService.getSchoolEvent(schoolId, startDate, endDate);
	}

	/**
	 * Request to save school events for the specified school
	 * 
	 * @param schoolCalendarDto
	 * @return
	 */
	@PostMapping
	public SchoolCalendarDto addSchoolEvent(@RequestBody SchoolCalendarDto schoolCalendarDto) {
		AuthDto authDto = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		AuthorizationUtils.checkSchoolEventWrite(authDto, schoolCalendarDto.getSchoolId());
		return schoolCalendarService.addSchoolEvent(schoolCalendarDto);
	}
	
	/**
	 * Request to update school events for the specified school
	 * 
	 * @param schoolCalendarDto
	 * @return
	 */
	@PutMapping
	public SchoolCalendarDto updateSchoolEvent(@RequestBody SchoolCalendarDto schoolCalendarDto) {
		AuthDto authDto = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		AuthorizationUtils.checkSchoolEventWrite(authDto, schoolCalendarDto.getSchoolId());
		return schoolCalendarService.updateSchoolEvent(schoolCalendarDto);
	}
	
	/**
	 * Request to delete school event for the specific school
	 * @param id
	 * @param schoolId
	 */
	@DeleteMapping("{id}")
	public void deleteSchoolEvent(@PathVariable long id, @RequestParam long schoolId) {
		AuthDto authDto = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		AuthorizationUtils.checkSchoolEventWrite(authDto, schoolId);
		schoolCalendarService.deleteSchoolEvent(id);
	}

}
