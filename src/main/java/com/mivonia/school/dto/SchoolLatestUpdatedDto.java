/*
 * Pairs a school id with a map from string keys to last-updated strings.
 */
package com.mivonia.school.dto;

import java.util.Map;

import lombok.Data;

@Data
public class SchoolLatestUpdatedDto {
	private Long schoolId;
	private Map<String, String> lastUpdated;
}
