/*
 * Carries a section's id, name, owning school id and icon string.
 */
package com.mivonia.school.dto;

import lombok.Data;

@Data
public class SectionDto {

	private Long sectionId;
	
	private String name;
	
	private Long schoolId;
	
	private String sectionIcon;
}
