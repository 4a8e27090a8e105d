/*
 * Exposes REST endpoints to create, edit and list schools and to manage a school's academic years.
 * createSchool and editSchool save the school first, then, when the DTO names an academic year,
 * build an AcademicYear keyed by (school id, name), mark it active, and pass it to
 * createEducationYearForSchool. That is a plain in-class call, so the principal lookup and
 * checkAcademicYearUpdate run again for the new school's id. Writes check the AuthDto principal
 * through AuthorizationUtils, while getAllSchools and getLatestUpdated read without a principal
 * lookup.
 */
package com.mivonia.school.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.SchoolDto;
import com.mivonia.school.dto.SchoolLatestUpdatedDto;
import com.mivonia.school.persistence.AcademicYear;
import com.mivonia.school.persistence.embedded.AcademicYearId;
import com.mivonia.school.service.SchoolService;
import com.mivonia.school.utils.AuthorizationUtils;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.transaction.Transactional;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
@RequestMapping("api/v1/school")
@SecurityRequirement(name = "bearerAuth")
public class SchoolController {

    @Autowired
    private SchoolService schoolService;

    private static Logger logger = LoggerFactory.getLogger(SchoolController.class);

    /**
     * Spring honours jakarta.transaction.Transactional, so the school insert and the academic-year
     * insert share one transaction, and a runtime exception from the later steps also rolls back
     * the new school.
     */
    @PostMapping
    @Transactional
    public ResponseEntity<SchoolDto> createSchool(@RequestBody SchoolDto schoolDto) throws JsonProcessingException {
        AuthDto authDto = (AuthDto)SecurityContextHolder.getContext()
                .getAuthentication().getPrincipal();
        AuthorizationUtils.checkSchoolCreate(authDto);
        SchoolDto savedSchool = schoolService.createSchool(schoolDto, authDto.getUsername());
        // A null, empty or whitespace-only academic year skips year creation, and the school is
        // returned as the service saved it.
        if(StringUtils.isNotBlank(schoolDto.getAcademicYear())) {
            AcademicYear academicYear = new AcademicYear();
            AcademicYearId id = new AcademicYearId();
            // The saved school's id is used because a new school's id is only known after
            // createSchool returns.
            id.setSchoolId(savedSchool.getId());
            id.setName(schoolDto.getAcademicYear());
            academicYear.setId(id);
            academicYear.setActive(true);
            createEducationYearForSchool(academicYear);
            // The response's academic year is read back from the service's active year rather than
            // echoed from the request, so it shows what the service actually marks active.
            savedSchool.setAcademicYear(schoolService.getActiveAcademicYear(savedSchool.getId()).getId().getName());
        }
        return new ResponseEntity<>(savedSchool, HttpStatus.CREATED);
    }

    @GetMapping
    public List<SchoolDto> getAllSchools() {
        return schoolService.getAllSchools();
    }

    @PostMapping(value = "academicYear")
    public ResponseEntity<AcademicYear>createEducationYearForSchool(@RequestBody AcademicYear academicYear) {
        AuthDto authDto = (AuthDto)SecurityContextHolder.getContext()
                .getAuthentication().getPrincipal();
        // academicYear.getId() must be non-null, or this dereference throws a NullPointerException
        // before authorization.
        AuthorizationUtils.checkAcademicYearUpdate(authDto, academicYear.getId().getSchoolId());
        AcademicYear savedEduYear = schoolService.createEducationYear(academicYear);

        return new ResponseEntity<>(savedEduYear, HttpStatus.CREATED);
    }

    @PostMapping(value = "academicYear/setActive")
    public void setActiveAcademicYear(@RequestBody Map map) {
        AuthDto authDto = (AuthDto)SecurityContextHolder.getContext()
                .getAuthentication().getPrincipal();
        // JSON numbers may arrive as Integer, so widen any Number to Long
        Object schoolId = map.get("schoolId");
        // For {"schoolId": 7}, Jackson yields Integer 7, which becomes 7L. A missing key passes
        // null, and a string value fails the Long cast.
        AuthorizationUtils.checkAcademicYearUpdate(authDto,
                schoolId instanceof Number ? Long.valueOf(((Number) schoolId).longValue()) : (Long) schoolId);
        // The whole map is forwarded; which keys it must hold is decided by the service.
        schoolService.setActiveAcademicYear(map);
    }
    
    @PutMapping
    @Transactional
    public ResponseEntity<SchoolDto> editSchool(@RequestBody SchoolDto schoolDto) throws JsonProcessingException {
    	AuthDto authDto = (AuthDto)SecurityContextHolder.getContext()
                .getAuthentication().getPrincipal();
    	AuthorizationUtils.checkSchoolUpdate(authDto, schoolDto.getId());
        SchoolDto savedSchool = schoolService.editSchool(schoolDto, authDto.getUsername());
        // Unlike createSchool, the response here is not refreshed with the active year's name
        // after the year is created.
        if(StringUtils.isNotBlank(schoolDto.getAcademicYear())) {
            AcademicYear academicYear = new AcademicYear();
            AcademicYearId id = new AcademicYearId();
            id.setSchoolId(savedSchool.getId());
            id.setName(schoolDto.getAcademicYear());
            academicYear.setId(id);
            academicYear.setActive(true);
            createEducationYearForSchool(academicYear);
        }
        return new ResponseEntity<>(savedSchool, HttpStatus.OK);
    }
    
    @GetMapping(value = "lastUpdatedDates/{schoolId}")
    public SchoolLatestUpdatedDto getLatestUpdated(@PathVariable long schoolId) {
    	// The school id comes only from the path, and no principal is read before the lookup.
    	return schoolService.getLastUpdateDates(schoolId);
    }
}
