/*
 * Holds one homework task; Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.mivonia.school.dto;

import lombok.Data;

@Data
public class HomeworkDto {
    private Long id;
    private Long schoolId;
    /**
     * Primitive ids default to 0 when unset, unlike nullable id and schoolId.
     */
    private long sectionId;
    private long standardId;
    private String taskName;
    private String taskDesc;
    private String taskTime;
    private String taskDue;
    private String status;
    private long subjectId;
    private String subjectName;
    private String uploadedBy;
    private String uploadedByName;
    private String[] attachments;
}
