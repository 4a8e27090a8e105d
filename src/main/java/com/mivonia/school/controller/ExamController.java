/*
 * Exam endpoints to create, update, list and delete exams, and to record and read results by class
 * unit, by subject and by student. It also has a delete-safety check and a student rank lookup.
 * Every handler delegates to ExamService. The create, update and add-results calls also pass the
 * caller's username, read from the AuthDto principal. Request parameters are required unless
 * marked otherwise, so a missing one produces a 400 before the service runs. Ids are passed
 * straight through to the service unchanged.
 */
package com.mivonia.school.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.ExamDto;
import com.mivonia.school.dto.ExamResultDto;
import com.mivonia.school.service.ExamService;
import com.mivonia.school.utils.AuthorizationUtils;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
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
@RequestMapping("api/v1/exam")
@SecurityRequirement(name = "bearerAuth")
@AllArgsConstructor
public class ExamController {
    /**
     * Injected through the constructor that Lombok generates. Because this is the only field, that
     * constructor is the one Spring uses.
     */
    private ExamService examService;

    /**
     * Only JSON is accepted and produced. A request with another Content-Type gets 415 before the
     * handler runs.
     */
    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ExamDto createExam(@RequestBody ExamDto examDto) throws JsonProcessingException {
        String username = ((AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername();

        return examService.createExam(examDto, username);
    }

    @PutMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ExamDto updateExam(@RequestBody ExamDto examDto) throws JsonProcessingException {
        String username = ((AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername();

        return examService.updateExam(examDto, username);
    }

    /**
     * Here standardId and sectionId are bound as strings, whereas other endpoints take them as
     * numbers. academicYear may arrive as null.
     */
    @GetMapping
    public List<ExamDto> getExams(@RequestParam Long schoolId, @RequestParam String standardId,
    						@RequestParam String sectionId, @RequestParam(required = false) String academicYear) {
        return examService.getExams(schoolId, standardId, sectionId, academicYear);
    }

    @DeleteMapping("{id}")
    public void deleteExam(@PathVariable Long id, @RequestParam long schoolId) {
        examService.deleteExam(id, schoolId);
    }

    //Exam Results

    @PostMapping("results")
    public ResponseEntity<?> addExamResults(@RequestBody ExamResultDto examResultDto) {
        String username = ((AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername();

        // The raw ResponseEntity wraps whatever the service returns and sends it with 201 Created.
        return new ResponseEntity(examService.addExamResults(examResultDto, username), HttpStatus.CREATED);
    }

    @PutMapping("results/{studentId}/{examId}")
    public ExamResultDto updateExamResults(@RequestBody Map<String, String> marksDto, @PathVariable long studentId, @PathVariable Long examId) {
        return examService.updateExamResults(marksDto, studentId, examId);
    }

    @GetMapping("results/unit")
    public ExamResultDto getExamResultsByUnit(@RequestParam long standardId,
                                              @RequestParam long sectionId,
                                              @RequestParam Long examId, @RequestParam Long schoolId,
                                              @RequestParam String academicYear) {
        return examService.getExamResultsByUnit(standardId, sectionId, examId, schoolId, academicYear);
    }

    @GetMapping("results/subject")
    public ExamResultDto getExamResultBySubject(@RequestParam Long schoolId, @RequestParam String academicYear,
    											@RequestParam Long examId, @RequestParam long standardId, 
    											@RequestParam long sectionId, @RequestParam long subjectCd) {
    	return examService.getExamResultsBySubject(schoolId, academicYear, examId, standardId, sectionId, subjectCd);
    }
    
    /**
     * All three ids come from the path, in the order school, exam, student.
     */
    @DeleteMapping("results/{schoolId}/{examId}/{studentId}")
    public void deleteExamResults(@PathVariable Long schoolId, @PathVariable Long examId, @PathVariable long studentId) {
        examService.deleteExamResults(schoolId, examId, studentId);
    }

    //student
    @GetMapping("results/student")
    public List<ExamResultDto> getExamResultsForStudent(@RequestParam Long schoolId, @RequestParam String academicYear, @RequestParam Long studentId) {
        return examService.getExamResultsForStudent(schoolId, academicYear, studentId);
    }

    @GetMapping("checkDeleteAction")
    public Map<String, Boolean> checkDeleteAction(@RequestParam long examId, @RequestParam long schoolId) {

    	AuthDto authDto = (AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
    	// This handler runs an explicit exam-read check for the caller and school before the
    	// service is consulted.
    	AuthorizationUtils.checkExamRead(authDto, schoolId);

        return examService.checkDeleteAction(examId, schoolId);
    }

    @GetMapping("rank")
    public int getRankOfStudent(@RequestParam Long studentId, @RequestParam Long examId){
        return examService.getRankOfStudent(studentId, examId);
    }
}
