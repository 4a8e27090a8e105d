package com.mivonia.school.dto;

import lombok.Data;

@Data
public class GlobalSearchResultDto {
    private Long id;
    private String title;
    private String module;
    private String description;
    /**
     * Filled only for hits tied to a class, such as students and homework; null otherwise.
     */
    private Long standardId;
    private Long sectionId;
}
