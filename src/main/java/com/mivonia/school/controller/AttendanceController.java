/*
 * Student attendance endpoints for bulk save, single-record update, monthly lookup and delete.
 * Every handler delegates to AttendanceService. The service methods can throw the checked
 * JsonProcessingException, and each handler logs it and rethrows it as an unchecked
 * RuntimeException that carries only the message. The original stack trace therefore survives only
 * in the log.
 */
package com.mivonia.school.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.mivonia.school.dto.StudentAttendanceDto;
import com.mivonia.school.service.AttendanceService;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/v1/attendance")
@SecurityRequirement(name="bearerAuth")
public class AttendanceController {
    private static Logger logger = LoggerFactory.getLogger(AttendanceController.class);

    @Autowired
    private AttendanceService attendanceService;

    @PostMapping("student")
    public ResponseEntity<List<StudentAttendanceDto>> saveAttendanceOfStudent(@RequestBody List<StudentAttendanceDto> studentAttendances) {
        try {
            // The service returns the saved list, which is sent back with 201 Created.
            return new ResponseEntity<>(attendanceService.addAttendanceOfStudent(studentAttendances), HttpStatus.CREATED);
        } catch (JsonProcessingException e) {
            logger.error("Error processing the student list", e);
            // The exception is rebuilt from its message alone and the cause is not chained, so the
            // stack trace is only in the log line above.
            throw new RuntimeException(e.getMessage());
        }
    }

    @PutMapping("student")
    public ResponseEntity<StudentAttendanceDto> updateAttendanceOfStudent(@RequestBody StudentAttendanceDto studentAttendance) {
        try {
            return new ResponseEntity<>(attendanceService.updateAttendanceOfStudent(studentAttendance), HttpStatus.OK);
        } catch (JsonProcessingException e) {
            logger.error("Error processing the student list", e);
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * month reaches the service as a raw string. studentId is optional; when it is absent, null is
     * passed on.
     */
    @GetMapping("student")
    public List<StudentAttendanceDto> getAttendance(@RequestParam Long schoolId,
                                                    @RequestParam long standardId,
                                                    @RequestParam long sectionId,
                                                    @RequestParam String month,
                                                    @RequestParam(required = false) Long studentId) {
        try {
            return attendanceService.getStudentAttendance(schoolId, standardId, sectionId, month, studentId);
        } catch (JsonProcessingException e) {
            logger.error("Error processing the student list", e);
            throw new RuntimeException(e.getMessage());
        }
    }

    @DeleteMapping("student")
    public void deleteAttendance(@RequestBody Map<String, Object> queryData) {
        try {
            attendanceService.deleteStudentAttendance(queryData);
        } catch (JsonProcessingException e) {
            logger.error("Error processing the student list", e);
            throw new RuntimeException(e.getMessage());
        }
    }

}
