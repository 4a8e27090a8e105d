/*
 * Describes a school standard with its icon, linked staff member, audit fields and the list of
 * sections linked to it.
 */
package com.mivonia.school.dto;

import java.util.List;

import lombok.Data;

@Data
public class StandardDto {

	private Long standardId;
	
	private String name;
	
	/**
	 * This is a primitive long, so an unset school id reads as 0, not null.
	 */
	private long schoolId;
	
	private String standardIcon;
	
	private long linkedStaffId;
	
	private String linkedStaffName;
	
	private String createdDate;
	
	private String createdBy;
	
	private String updatedDate;
	
	private String updatyedBy;
	
	private List<StandardSectionDto> linkedSections;
}
