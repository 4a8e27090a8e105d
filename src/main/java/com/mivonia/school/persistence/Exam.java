/*
 * Maps an exam_schedule row, storing its subjects as JSON text while exposing them as a list of
 * ExamSubjectDto. The hand-written accessors convert with one shared ObjectMapper, and Lombok
 * generates the rest. Because @Id is on a field, JPA reads and writes the raw JSON string
 * directly, bypassing these conversions.
 */
package com.mivonia.school.persistence;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivonia.school.dto.ExamSubjectDto;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
@Table(name = "exam_schedule", schema = "commonschooladm")
@Entity
@FieldDefaults(level = AccessLevel.PRIVATE)
public class Exam {
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final Logger logger = LoggerFactory.getLogger(Exam.class);

    /**
     * Assigned by the database identity column, so it stays null until the row is inserted.
     */
    @Id
    @Column(name = "id")
    @GeneratedValue(strategy = GenerationType.IDENTITY )
    private Long id;

    @Column(name = "exam_name")
    private String examName;

    @Column(name = "school_id")
    private long schoolId;

    @Column(name = "academic_year")
    private String academicYear;

    @Column(name = "exam_date")
    private LocalDateTime examDate;

    @Column(name = "tentative_msg")
    private String tentativeMsg;

    @Column(name = "subjects", columnDefinition = "JSONB")
    private String examSubjects;

    @Column(name = "linked_class_sections", length = 10000)
    private String linkedClassSections;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "created_dt")
    private LocalDateTime createdDate;

    @Column(name = "updated_by")
    private String updatedBy;

    @Column(name = "updated_dt")
    private LocalDateTime updatedDate;

    /**
     * Null or empty text yields an empty list. Otherwise the text is parsed as a JSON array and
     * each element is converted to a DTO, giving an unmodifiable list. A conversion error from
     * convertValue is an IllegalArgumentException and is not caught here.
     */
    public List<ExamSubjectDto> getExamSubjects() {
        try {
            if (StringUtils.isEmpty(this.examSubjects)) {
                return List.of();
            }
            JSONArray array = objectMapper.readValue(this.examSubjects, JSONArray.class);
            return array.stream().map(object -> objectMapper.convertValue(object, ExamSubjectDto.class)).toList();
        } catch (JsonProcessingException e) {
            logger.error("Unexpected error occurred while retrieving exam subjects", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Null and empty lists are both stored as "[]", so the getter returns an empty list for
     * either.
     */
    public void setExamSubjects(List<ExamSubjectDto> examSubjectDtos) {
        try {
            if (CollectionUtils.isEmpty(examSubjectDtos)) {
                this.examSubjects = "[]";
            } else {
                this.examSubjects = objectMapper.writeValueAsString(examSubjectDtos);
            }
        } catch (JsonProcessingException e) {
            logger.error("Unexpected error occurred while saving exam subjects", e.getMessage());
            throw new RuntimeException(e);
        }
    }
}
