/*
 * Holds one student's exam results with per-subject marks; Lombok @Data generates accessors.
 */
package com.mivonia.school.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.List;

@Data
public class ProgressReportDto {
    private long examId;
    private String title;
    private int conductedFor;
    private double passMarks;
    private long studentId;
    private String studentName;
    private long academicYearId;
    /**
     * Jackson reads and writes this field as classId in JSON.
     */
    @JsonProperty("classId")
    private long standardId;
    private long sectionId;
    private List<SubjectMark> data;
}
