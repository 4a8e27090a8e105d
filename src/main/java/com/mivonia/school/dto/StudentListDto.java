/*
 * One student's attendance entry, with session status and teacher id.
 */
package com.mivonia.school.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class StudentListDto {

	private String studentId;

	private boolean sessionStatus;

	private String teacherId;
}
