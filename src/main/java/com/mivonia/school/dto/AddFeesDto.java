/*
 * Holds a student's fees for one academic year: a text total, named components and a list of term
 * instalments with planned and paid details.
 */
package com.mivonia.school.dto;

import java.util.HashMap;
import java.util.List;

import lombok.Data;

@Data
public class AddFeesDto {
    private Long id;
    /**
     * Primitive long, so an unset studentId reads 0, while id and schoolId can be null.
     */
    private long studentId;
    private Long schoolId;
    private String academicYear;
    private String academicFees;
    private HashMap<String, String> components;
    private List<FeesTermsDto> terms;
    private String createdBy;
    private String createdDate;
    private String updatedBy;
    private String updatedDate;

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
         * Lombok generates isOpen() and setOpen() here, dropping the is prefix.
         */
        private boolean isOpen;
        private String createdBy;
        private String createdDate;
        private String updatedBy;
        private String updatedDate;
    }
}
