package com.mivonia.school.dto;

import lombok.Data;

import org.json.simple.JSONArray;

@Data
public class TimeTableDto {
    private Long schoolId;
    private Long standardId;
    private Long sectionId;
    private String academicYear;
    /**
     * The schedule as sent: stored in json-simple's text form and parsed back into a JSONArray.
     */
    private JSONArray timetable;
}
