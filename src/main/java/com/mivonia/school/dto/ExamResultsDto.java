/*
 * Single-subject exam-result payload with exam and subject identifiers, student marks, and a
 * conductedFor value.
 */
package com.mivonia.school.dto;

import java.util.List;

import lombok.Data;

@Data
public class ExamResultsDto {
    private Long examId;
    private String examName;
    private String subjectCode;
    private long subjectId;
    private List<StudentMarkDto> data;
    private double conductedFor;
}
