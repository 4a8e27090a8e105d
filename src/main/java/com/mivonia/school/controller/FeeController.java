/*
 * Exposes per-student fee records and standard-level fee templates for a school and academic year,
 * delegating every operation to FeesService. Write endpoints take the username from the AuthDto
 * principal and pass it to the service with the payload. POST and PUT on the base path share one
 * service method, told apart by a boolean flag.
 */
package com.mivonia.school.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.mivonia.school.dto.AddFeesDto;
import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.StandardFeesDto;
import com.mivonia.school.service.FeesService;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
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

@RestController
@RequestMapping("api/v1/fees")
@SecurityRequirement(name = "bearerAuth")
public class FeeController {

    @Autowired
    private FeesService feesService;

    /**
     * All three query parameters are required, so a request missing any of them is rejected before
     * the service is called.
     */
    @GetMapping
    public AddFeesDto getStudentFees(@RequestParam Long studentId,
                                     @RequestParam String academicYear,
                                     @RequestParam Long schoolId) throws JsonProcessingException {
        return feesService.getStudentFees(studentId, academicYear, schoolId);
    }

    @PostMapping
    public ResponseEntity<AddFeesDto> addFees(@RequestBody AddFeesDto dto) throws Exception {
        // The cast assumes the principal placed by the authentication layer is an AuthDto.
        String username = ((AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername();
        // The flag false selects the add path of addFees. The response uses 201 Created instead of
        // the default 200.
        return new ResponseEntity<>(feesService.addFees(dto, username, false), HttpStatus.CREATED);
    }

    @PutMapping
    public AddFeesDto updateFees(@RequestBody AddFeesDto dto) throws Exception {
        String username = ((AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername();
        // Same service call as addFees but with true, selecting update behaviour. The plain return
        // gives 200.
        return feesService.addFees(dto, username, true);
    }

    /**
     * The two delete routes, studentFees and feesTerm, go to different service methods. schoolId
     * is passed to the service alongside the path id.
     */
    @DeleteMapping("studentFees/{id}")
    public void deleteStudentFees(@PathVariable Long id, @RequestParam Long schoolId) {
        feesService.deleteStudentFees(id, schoolId);
    }

    @DeleteMapping("feesTerm/{id}")
    public void deleteStudentFeesTerm(@PathVariable Long id, @RequestParam Long schoolId) {
        // Deletes a single fee term by id rather than a whole student fee record.
        feesService.deleteStudentFeesTerm(id, schoolId);
    }

    /**
     * Calls the two-argument addFees overload, which takes a StandardFeesDto and no flag. It
     * answers 201 Created.
     */
    @PostMapping("standard")
    public ResponseEntity<StandardFeesDto> addStandardFees(@RequestBody StandardFeesDto standardFees)
            throws JsonProcessingException {
        String username = ((AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername();
        return new ResponseEntity<StandardFeesDto>(feesService.addFees(standardFees, username), HttpStatus.CREATED);
    }

    /**
     * Primitive long parameters cannot be null, so each must be present and numeric.
     */
    @GetMapping("standard")
    public StandardFeesDto getStandardFees(@RequestParam long standardId,
                                           @RequestParam long sectionId,
                                           @RequestParam long schoolId,
                                           @RequestParam String academicYear) throws JsonProcessingException {
        // The service takes schoolId first, unlike the order of the request parameters.
        return feesService.getStandardFees(schoolId, standardId, sectionId, academicYear);
    }


    /**
     * Returns a list of fee records for the students of one standard and section in a year.
     * standardId is boxed while sectionId is primitive.
     */
    @GetMapping("students")
    public List<AddFeesDto> getStudentsFees(@RequestParam Long standardId,
                                            @RequestParam long sectionId,
                                            @RequestParam String academicYear,
                                            @RequestParam Long schoolId) throws JsonProcessingException {
        return feesService.getStudentsFees(standardId, sectionId, academicYear, schoolId);
    }

}
