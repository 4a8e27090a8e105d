/*
 * Stores one grading scheme per exam, with school and standard ids and the grade ranges held as
 * JSON text in a JSONB column. The list-typed accessors convert between GradeRange objects and
 * that text through one shared Jackson ObjectMapper: the setter serializes and the getter parses
 * back. An empty list is written as "[]" and an empty string reads back as an empty list. Jackson
 * processing failures are logged and rethrown as RuntimeException.
 */
package com.mivonia.school.persistence;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivonia.school.persistence.embedded.GradeRange;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@Data
@Table(schema = "commonschooladm", name = "grading_system")
public class GradingSystem {
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final Logger logger = org.slf4j.LoggerFactory.getLogger(GradingSystem.class);
    /**
     * Exam id alone is the primary key, so at most one grading row can exist per exam, whatever
     * the school or standard.
     */
    @Id
    @Column(name = "exam_id")
    private long examId;
    @Column(name = "school_id")
    private long schoolId;
    @Column(name = "standard_id")
    private long standardId;
    @Column(name = "grading", columnDefinition = "JSONB")
    private String gradeRange;

    public void setGradeRange(List<GradeRange> grading) {
        try {
            // Null or empty input is stored as "[]" rather than left null.
            if (CollectionUtils.isEmpty(grading)) {
                gradeRange = "[]";
                return;
            }
            gradeRange = objectMapper.writeValueAsString(grading);
        } catch (JsonProcessingException e) {
            logger.error("Unexpected error occurred while retrieving grade range", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    public List<GradeRange> getGradeRange() {
        try {
            if (StringUtils.isEmpty(gradeRange)) {
                return List.of();
            }
            // The text is read as a generic array first and each element is then converted, so
            // every entry comes back as a GradeRange.
            JSONArray array = objectMapper.readValue(gradeRange, JSONArray.class);
            return array.stream().map(object -> objectMapper.convertValue(object, GradeRange.class)).toList();
        } catch (JsonProcessingException e) {
            logger.error("Unexpected error occurred while saving grade range", e.getMessage());
            throw new RuntimeException(e);
        }
    }
}
