/*
 * Bulk exam-result payload with the exam id and name, per-subject entries, and a conductedFor
 * value.
 */
package com.mivonia.school.dto;

import java.util.List;

import lombok.Data;

@Data
public class ExamResultsBulkDto {
    private Long examId;
    private String examName;
    private List<ExamResultBulkSubjectsDto> examResultBulkSubjectsDto;
    private double conductedFor;
}
