/*
 * Holds an exam's results for one standard and section, with marks keyed per subject; Lombok's
 * @Data generates the accessors.
 */
package com.mivonia.school.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ExamResultDto {

	private Long examId;
	private String examName;
	private Long schoolId;
	private String examDate;
	/**
	 * Primitive, so it defaults to 0, while sectionId may be null.
	 */
	private long standardId;
	private Long sectionId;
	private Map<String, List<String>> subjectsMarks;
	private String academicYear;
	private List<Map<String, Object>> data;
	private int rank;

}
