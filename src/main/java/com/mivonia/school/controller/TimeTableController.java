/*
 * Serves the timetable endpoints under api/v1/timetable. Each handler takes the AuthDto principal
 * from the security context and checks timetable read or write rights for the school before
 * delegating to TimeTableService. Two handlers share the name getTimeTable and are told apart only
 * by their paths: the base path returns one section's timetable and "staff" returns one staff
 * member's entries. Creates and updates pass the caller's username to the service.
 */
package com.mivonia.school.controller;

import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.TimeTableDto;
import com.mivonia.school.service.TimeTableService;
import com.mivonia.school.utils.AuthorizationUtils;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/v1/timetable")
@SecurityRequirement(name = "bearerAuth")
public class TimeTableController {

    Logger logger = LoggerFactory.getLogger(TimeTableController.class);

    @Autowired
    private TimeTableService timeTableService;

    /**
     * Returns the timetable of one section of one standard for the given academic year; all four
     * parameters are required.
     */
    @GetMapping
    public TimeTableDto getTimeTable(@RequestParam long schoolId,
                                     @RequestParam long standardId,
                                     @RequestParam long sectionId,
                                     @RequestParam String academicYear) {
        AuthDto authDto = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        AuthorizationUtils.checkTimetableRead(authDto, schoolId);
        return timeTableService.getTimetable(schoolId, standardId, sectionId, academicYear);
    }

    /**
     * Lists a staff member's timetable entries as generic maps. day is optional and reaches the
     * service as null when omitted, so the service decides what an absent day returns.
     */
    @GetMapping("staff")
    public List<Map<String,Object>> getTimeTable(@RequestParam long schoolId,
                                     @RequestParam long staffId,@RequestParam(required = false) String day) {
        AuthDto authDto = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        AuthorizationUtils.checkTimetableRead(authDto, schoolId);
        return timeTableService.getStaffTimeTable(schoolId, staffId,day);
    }

    /**
     * Authorization uses the schoolId inside the posted body, so the check covers the school the
     * timetable is written to.
     */
    @PostMapping
    public TimeTableDto addTimetable(@RequestBody TimeTableDto dto) {
        AuthDto authDto = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        AuthorizationUtils.checkTimetableWrite(authDto, dto.getSchoolId());
        return timeTableService.addTimetable(dto, authDto.getUsername());
    }

    /**
     * Same check as the add handler, with the body's schoolId, before the update is delegated.
     */
    @PutMapping
    public TimeTableDto updateTimetable(@RequestBody TimeTableDto dto) {
        AuthDto authDto = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        AuthorizationUtils.checkTimetableWrite(authDto, dto.getSchoolId());
        return timeTableService.updateTimetable(dto, authDto.getUsername());
    }
}
