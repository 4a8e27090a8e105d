/*
 * Holds one holiday date with full-day, morning and afternoon flags; Lombok's @Data generates
 * accessors.
 */
package com.mivonia.school.dto;

import lombok.Data;

@Data
public class HolidayDto {

	private Long schoolId;
	private String holidayDate;
	private String holidayName;
	private boolean fulldayHoliday;
	private boolean MorningHoliday;
	private boolean afternoonHoliday;

}
