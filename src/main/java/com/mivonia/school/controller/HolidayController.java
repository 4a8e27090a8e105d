/*
 * Exposes REST endpoints under api/v1/holidays to list, create and delete a school's holidays, and
 * each handler delegates to HolidayService, which runs the permission checks and the persistence.
 * The API documentation marks every endpoint as needing a bearer token.
 */
package com.mivonia.school.controller;

import com.mivonia.school.dto.HolidayDto;
import com.mivonia.school.service.HolidayService;
import com.mivonia.school.utils.CommonUtils;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.time.LocalDate;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("api/v1/holidays")
@RestController
@SecurityRequirement(name = "bearerAuth")
public class HolidayController {

    @Autowired
    private HolidayService holidayService;

    /**
     * The list is returned as it is, so it is serialized with the default 200 status.
     */
    @GetMapping("{schoolId}")
    private List<HolidayDto>getSchoolHolidays(@PathVariable long schoolId){

        return holidayService.getSchoolHolidays(schoolId);
    }

    @PostMapping("")
    private ResponseEntity<HolidayDto> saveHoliday(@RequestBody HolidayDto dto){
        // The request DTO is replaced by the one the service builds from the saved entity, so the
        // 201 response shows what was stored.
        dto= holidayService.saveHoliday(dto);
        return new ResponseEntity<>(dto, HttpStatus.CREATED);
    }

    @DeleteMapping("{schoolId}/{stringDate}")

    private String deleteHoliday(@PathVariable long schoolId, @PathVariable String stringDate){
        // The path text is turned into a LocalDate here because the service and the composite key
        // work with dates.
        LocalDate date= CommonUtils.getDateFromString(stringDate);
        holidayService.deleteHoliday(schoolId,date);
        // The message repeats the school id, since a holiday has no id of its own.
        return "holiday is delete with id: "+schoolId;
    }
}
