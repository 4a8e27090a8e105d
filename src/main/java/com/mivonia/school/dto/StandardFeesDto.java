/*
 * Holds one section's fee plan for an academic year: named fee components, a total, and per-term
 * rows recording planned and actual payments, all as strings.
 */
package com.mivonia.school.dto;

import java.util.HashMap;
import java.util.List;

import lombok.Data;

@Data
public class StandardFeesDto {

	private Long id;

	private long schoolId;

	private long standardId;

	private long sectionId;

	private String academicYear;

	private HashMap<String, String> components;

	private String academicFees;

	private List<FeesTermsDto> feesTerms;

	@Data
	public static class FeesTermsDto {

		private Long id;

		private String term;

		private String amountToBePaid;

		private String plannedDate;

		private String paidDate;

		private String paidVia;

		private String paidAmount;

		/**
		 * For this boolean, Lombok generates isOpen() and setOpen(), not isIsOpen().
		 */
		private boolean isOpen;

		private String createdBy;

		private String createdDate;

		private String updatedBy;

		private String updatedDate;
	}
}
