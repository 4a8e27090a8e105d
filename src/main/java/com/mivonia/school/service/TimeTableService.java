/*
 * Stores and reads class timetables keyed by school, standard, section and academic year, and
 * tells the affected people when one changes. addTimetable and updateTimetable map the DTO to an
 * entity with audit fields, save it, then call sendNotifications. That method sends one shared
 * message to each student user of the section and to the section's linked staff member.
 * getStaffTimeTable works the other way round: it parses the JSON schedule of each timetable in
 * the school's active academic year and collects the periods one staff member teaches.
 */
package com.mivonia.school.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.mivonia.school.dto.NotificationDto;
import com.mivonia.school.dto.TimeTableDto;
import com.mivonia.school.dto.UserDto;
import com.mivonia.school.exception.ResourceNotFoundException;
import com.mivonia.school.persistence.Standard;
import com.mivonia.school.persistence.StandardSection;
import com.mivonia.school.persistence.TimeTable;
import com.mivonia.school.persistence.embedded.StandardSectionId;
import com.mivonia.school.persistence.embedded.TimeTableId;
import com.mivonia.school.repository.StandardRepository;
import com.mivonia.school.repository.StandardSectionRepository;
import com.mivonia.school.repository.TimeTableRepository;
import com.mivonia.school.utils.CommonUtils;
import com.mivonia.school.utils.Mapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TimeTableService {
    @Autowired
    private TimeTableRepository timeTableRepository;
    @Autowired
    private SchoolService schoolService;
    @Autowired
    private StudentService studentService;
    @Autowired
    private StandardRepository standardRepository;
    @Autowired
    private NotificationService notificationService;
    @Autowired
    private StandardSectionRepository standardSectionRepo;

    /**
     * Builds the four-part composite key and looks it up; a missing timetable yields null rather
     * than an exception, so callers must check for null.
     */
    public TimeTableDto getTimetable(long schoolId, Long standardId, Long sectionId, String academicYear) {
        TimeTableId id = new TimeTableId();
        id.setSchoolId(schoolId);
        id.setSectionId(sectionId);
        id.setStandardId(standardId);
        id.setAcademicYear(academicYear);
        Optional<TimeTable> timeTable = timeTableRepository.findById(id);
        if(timeTable.isEmpty()) return null;
        return Mapper.toTimetableDto(timeTable.get());
    }

    public TimeTableDto addTimetable(TimeTableDto dto, String username) {
        // A new row records the caller as both creator and last modifier.
        TimeTable timeTable = Mapper.toTimetable(dto, username, LocalDateTime.now(), username, LocalDateTime.now());
        dto = Mapper.toTimetableDto(timeTableRepository.save(timeTable));
        // Notifications go out only after the save returns, so a failed save sends nothing; false
        // selects the "is live" wording.
        sendNotifications("TIME_TABLE", "ADD_TIME_TABLE", timeTable.getId().getSchoolId(), timeTable.getId().getStandardId(), timeTable.getId().getSectionId(),
                timeTable.getId().getAcademicYear(), false);
        return dto;
    }

    public TimeTableDto updateTimetable(TimeTableDto dto, String username) {
        TimeTableId id = new TimeTableId();
        id.setSectionId(dto.getSectionId());
        id.setStandardId(dto.getStandardId());
        id.setAcademicYear(dto.getAcademicYear());
        id.setSchoolId(dto.getSchoolId());
        // A timetable missing at the key built from the DTO raises ResourceNotFoundException
        // instead of being created.
        TimeTable originalTimetable = timeTableRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Timetable with sectionId: " + dto.getSectionId() +
                        " standardId: " + dto.getStandardId()+ " academicYear: " +dto.getAcademicYear()+ " schoolId: "+ dto.getSchoolId()));
        // Creator and creation date are carried over from the stored row, so only the modifier and
        // modification time change on an update.
        TimeTable timeTable = Mapper.toTimetable(dto, originalTimetable.getCreatedBy(), originalTimetable.getCreatedDate(), username, LocalDateTime.now());
        TimeTableDto savedDto = Mapper.toTimetableDto(timeTableRepository.save(timeTable));
        sendNotifications("TIME_TABLE", "UPDATE_TIME_TABLE", timeTable.getId().getSchoolId(), timeTable.getId().getStandardId(), timeTable.getId().getSectionId(),
                timeTable.getId().getAcademicYear(), true);
        return savedDto;
    }

    public List<Map<String, Object>> getStaffTimeTable(long schoolId, Long staffId, String day) {
        List<Map<String, Object>> staffTimeTable = new ArrayList<>();
        String academicYear = schoolService.getActiveAcademicYear(schoolId).getId().getName();
        List<TimeTable> timeTables = timeTableRepository.findAllByIdSchoolIdAndIdAcademicYear(schoolId, academicYear);
        timeTables.forEach(timeTable -> {
            List<Map<String, Object>> schedules;
            try {
                // Each schedule column holds a JSON array of slots; each slot has fromTime, toTime
                // and a periods array whose entries carry day, subjectInfo and staffInfo.
                schedules = CommonUtils.objectMapper.readValue(timeTable.getSchedule(), new TypeReference<List<Map<String, Object>>>() {});
                schedules.stream().forEach(schedule -> {
                    // Missing periods or staffInfo default to empty collections, so such a slot or
                    // period contributes nothing.
                    List<Map<String, Object>> periods = (List<Map<String, Object>>) schedule.getOrDefault("periods", List.of());
                    periods.stream().forEach(period -> {
                        Map<String, Object> staffInfo = (Map<String, Object>) period.getOrDefault("staffInfo", Map.of());
                        Object staffIdValue = staffInfo.get("staffId");
                        // Jackson parses small JSON numbers as Integer, so the value is widened
                        // with longValue first: staffId 7L and JSON 7 give Integer 7, then 7L,
                        // then a match, whereas Long.equals on the Integer itself is false.
                        if (staffIdValue instanceof Number && staffId.equals(((Number) staffIdValue).longValue())) {
                            // A null day returns every matching period; otherwise case is ignored,
                            // so "monday" matches a period stored as "MONDAY".
                            if (day == null || day.equalsIgnoreCase((String) period.get("day"))) {
                                staffTimeTable.add(Map.of("staffId", staffId, "day", period.get("day"),
                                        "subjectInfo", period.get("subjectInfo"),
                                        "fromTime", schedule.get("fromTime"), "toTime", schedule.get("toTime"),
                                        "sectionId", timeTable.getId().getSectionId(), "standardId", timeTable.getId().getStandardId()));
                            }
                        }
                    });
                });
            } catch (JsonProcessingException e) {
                // A checked exception cannot leave the forEach lambda, so it is rethrown unchecked
                // and the first malformed schedule aborts the whole lookup.
                throw new RuntimeException(e);
            }
        });
        return staffTimeTable;
    }

    public void sendNotifications(String notificationModule, String notificationType,
                                   Long schoolId, long standardId, long sectionId, String academicYear, boolean isUpdate) {
        List<NotificationDto> notifications = new ArrayList<>();
        List<UserDto> users = studentService.getStudentUsers(schoolId, false, standardId, sectionId, academicYear);
        // This lookup and the standard-section lookup both call get on the Optional, so the
        // standard and that year's section row must exist or NoSuchElementException is thrown
        // before anything is sent.
        String standard = standardRepository.findById(standardId).get().getName();
        StandardSectionId id = new StandardSectionId();
        id.setStandardId(standardId);
        id.setSectionId(sectionId);
        id.setSchoolId(schoolId);
        id.setAcademicYear(academicYear);
        Long staffId = standardSectionRepo.findById(id).get().getLinkedStaffId();
        String currentTime = CommonUtils.getStringDate(LocalDateTime.now());
        // One immutable map is shared by every notification; isUpdate only switches the message
        // text.
        Map<String, Object> data = !isUpdate ? Map.of("message",  "New timetable the Grade " + standard + " is live",
                "standardId", standardId, "sectionId", sectionId,
                "notificationModule", notificationModule, "notificationType", notificationType, "createdAt", currentTime) :
                Map.of("message",  "Timetable has been updated for Grade " + standard,
                        "standardId", standardId, "sectionId", sectionId,
                        "notificationModule", notificationModule, "notificationType", notificationType, "createdAt", currentTime);
        users.forEach(user -> {
            NotificationDto dto = new NotificationDto();
            dto.setData(data);
            dto.setRead(false);
            dto.setUserId(user.getId());
            notifications.add(dto);
        });
        // The section's linked staff member gets one extra notification with the same data, after
        // the students.
        NotificationDto dto = new NotificationDto();
        dto.setData(data);
        dto.setRead(false);
        dto.setUserId(staffId);
        notifications.add(dto);
        notificationService.addNotifications(notifications);
    }
}
