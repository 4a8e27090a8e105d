/*
 * Groups documents under one category, standard, academic year, user and school.
 */
package com.mivonia.school.dto;

import java.util.List;

import lombok.Data;

@Data
public class DocumentListDto {
    private String category;
    private String standard;
    private String academicYear;
    private Long standardId;
    private Long userId;
    /**
     * Primitive, so it reads 0 when unset.
     */
    private long schoolId;
    private List<DocumentDto> documents;
}
