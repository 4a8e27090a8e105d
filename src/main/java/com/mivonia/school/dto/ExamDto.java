/*
 * Holds one exam with its per-subject entries and linked class sections as plain fields; Lombok's
 * @Data generates accessors, equals, hashCode and toString.
 */
package com.mivonia.school.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ExamDto {
	
	private Long id;
	/**
	 * Primitive, so an unset value is 0 rather than null.
	 */
	private long schoolId;
	private String academicYear;
	private String examName;
	private String examDate;
	private String tentativeMsg;
	private List<Map<String, String>> linkedClassSections;
	private List<ExamSubjectDto> subjects;
	private String createdBy;
	private String createdDate;
	private String updatedBy;
	private String updatedDate;
	
}
