/*
 * Records one session's attendance for a section on a given date, listing each student's session
 * status.
 */
package com.mivonia.school.dto;

import java.time.LocalDate;
import java.util.List;

import lombok.Data;

@Data
public class StudentAttendanceDto {

	private LocalDate date;

	private String session;

	private long sectionId;

	private long standardId;

	private long schoolId;

	private String teacherId;

	private String AcademicYearId;

	private List<StudentListDto> studentList;
}
