/*
 * Links a section to a staff id and its student count.
 */
package com.mivonia.school.dto;

import lombok.Data;

@Data
public class StandardSectionDto {

	private Long sectionId;

	private Long staffId;

	private Long studentStrength;
}
