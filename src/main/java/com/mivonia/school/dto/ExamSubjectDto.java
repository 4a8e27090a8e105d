/*
 * Holds one subject entry of an exam; Lombok's @Data generates accessors.
 */
package com.mivonia.school.dto;

import lombok.Data;

@Data
public class ExamSubjectDto {

	private String subjectName;
	private Long subjectId;
	private String[] linkedTo;
	private String examDate;
	private String slot;

}
