/*
 * Runs one keyword search over a school's students, staff, homework, subjects, access-control
 * entries and exams, after AuthorizationUtils allows the caller to search that school. The lists
 * are appended in the call order, so student hits come first and exam hits last, with no ranking
 * or removal of duplicates.
 */
package com.mivonia.school.service;

import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.GlobalSearchResultDto;
import com.mivonia.school.utils.AuthorizationUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class GlobalSearchService {

    /**
     * These package-private fields are still filled through the Lombok all-arguments constructor.
     */
    StudentService studentService;

    HomeworkService homeworkService;

    StaffService staffService;

    SubjectService subjectService;

    SpecialModuleService specialModuleService;

    ExamService examService;

    public List<GlobalSearchResultDto> search(Long schoolId, String keyword) {
        AuthDto user = (AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal();

        AuthorizationUtils.checkGlobalSearch(user,schoolId);
        List<GlobalSearchResultDto> searchResults=new ArrayList<>();

        searchResults.addAll(studentService.searchStudent(schoolId,keyword));
        searchResults.addAll(staffService.searchStaff(schoolId,keyword));
        searchResults.addAll(homeworkService.searchHomeworks(schoolId,keyword));
        searchResults.addAll(subjectService.searchSubjects(schoolId,keyword));
        searchResults.addAll(specialModuleService.searchAccessControl(schoolId,keyword));
        searchResults.addAll(examService.searchExams(schoolId,keyword));

        return searchResults;
    }
}
