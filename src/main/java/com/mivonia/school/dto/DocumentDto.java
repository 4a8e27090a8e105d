package com.mivonia.school.dto;

import lombok.Data;

@Data
public class DocumentDto {
    /**
     * The document row's own id, a String like SchoolDocument's.
     */
    private String id;
    private String docTitle;
    /**
     * The stored file's id, kept on the entity as documentId.
     */
    private String src;
    private String type;
}
