/*
 * Holds one school calendar entry: its date, name, holiday and event flags, day slot and audit
 * fields.
 */
package com.mivonia.school.dto;

import lombok.Data;

@Data
public class SchoolCalendarDto{

    private Long id;

    private Long schoolId;

    private String eventDate;
    
    private String eventName;
    
    /**
     * Lombok drops the "is" prefix here, giving the accessors isHoliday() and setHoliday().
     */
    private boolean isHoliday;
    
    private boolean isEvent;
    
    private String dayslot;

    private boolean activeFlag;

    private String addedDate;

    private String updatedDate;

    private String addedBy;

    private String updatedBy;
}
