/*
 * Serves the subject endpoints under api/v1/subject: every handler takes the principal from the
 * Spring Security context, runs an AuthorizationUtils check for the target school, then hands the
 * work to SubjectService. Listing and the delete pre-check use checkSubjectRead, while adding and
 * deleting use checkSubjectWrite. The cast to AuthDto requires the authenticated principal to be
 * of that type, otherwise a ClassCastException is thrown before any check runs.
 */
package com.mivonia.school.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.SubjectDto;
import com.mivonia.school.service.SubjectService;
import com.mivonia.school.utils.AuthorizationUtils;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/v1/subject")
@SecurityRequirement(name = "bearerAuth")
public class SubjectController {

    @Autowired
    private SubjectService subjectService;

    /**
     * Only schoolId is mandatory; a missing sectionId or standardId reaches the service as null,
     * so narrowing the list is decided there.
     */
    @GetMapping
    public List<SubjectDto> getSubjectsOfSection(@RequestParam long schoolId,
                                                 @RequestParam(required = false) Long sectionId,
                                                 @RequestParam(required = false) Long standardId) {
        AuthDto authDto = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        AuthorizationUtils.checkSubjectRead(authDto, schoolId);
        return subjectService.getSubjectsOfSection(schoolId, sectionId, standardId);
    }


    /**
     * The school checked for write rights is the one named in the request body, so the permission
     * applies to the school the subject will belong to. The caller's username is passed along to
     * the service.
     */
    @PostMapping
    public ResponseEntity<SubjectDto> addSubject(@RequestBody SubjectDto subjectDto) {
        AuthDto authDto = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        AuthorizationUtils.checkSubjectWrite(authDto, subjectDto.getSchoolId());
        // The DTO returned by the service replaces the incoming one, so the 201 response carries
        // what the service produced rather than the raw request body.
        subjectDto = subjectService.addSubject(subjectDto, authDto.getUsername());
        return new ResponseEntity(subjectDto, HttpStatus.CREATED);
    }

    /**
     * All five parameters are required. As a void handler it answers 200 with an empty body unless
     * the check or the service throws.
     */
    @DeleteMapping
    public void deleteSubject(@RequestParam long schoolId, @RequestParam Long sectionId,
                              @RequestParam Long standardId, @RequestParam Long subjectId,
                              @RequestParam String academicYear) {
        AuthDto authDto = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        AuthorizationUtils.checkSubjectWrite(authDto, schoolId);
        subjectService.deleteSubject(schoolId, sectionId, standardId, subjectId, academicYear);
    }

    @GetMapping("checkDeleteAction")
    public Map<String,Boolean> checkDeleteAction(@RequestParam long subjectId, @RequestParam long schoolId, @RequestParam long standardId, @RequestParam long sectionId) throws JsonProcessingException {
        AuthDto authDto = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        AuthorizationUtils.checkSubjectRead(authDto,schoolId);
        // Standard and section ids are turned into strings for the service, e.g. standardId 5
        // becomes "5". Any JsonProcessingException from the service propagates out of the handler.
        return subjectService.checkDeleteAction(subjectId,schoolId,Long.toString(standardId),Long.toString(sectionId));
    }
}
