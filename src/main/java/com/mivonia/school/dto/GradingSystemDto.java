/*
 * Grading payload that ties an id, school, standard and exam to a list of grade ranges.
 */
package com.mivonia.school.dto;

import com.mivonia.school.persistence.embedded.GradeRange;

import java.util.List;

import lombok.Data;

@Data
public class GradingSystemDto {
    private long id;
    private long schoolId;
    private long standardId;
    private List<GradeRange> grading;
    private long examId;
}
