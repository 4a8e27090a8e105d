package com.mivonia.school.dto;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

@Data
public class PublicContactUsDto implements CommonPublicModuleDto {
    private Long id;
    /**
     * No caller reads a content field of this module, so every other JSON property is kept here as
     * sent and written back out at the top level. The whole DTO is stored as the module's JSON.
     */
    @JsonAnySetter
    @JsonAnyGetter
    private Map<String, Object> content = new LinkedHashMap<>();
    private String addedDate;
    private String addedBy;
    private String updatedDate;
    private String updatedBy;
}
