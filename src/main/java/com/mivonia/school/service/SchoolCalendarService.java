/*
 * Handles a school's calendar events: date-range lookup, creation, update and deletion. The acting
 * user is read from the Spring Security principal, which must be an AuthDto. Update and delete
 * check write rights against the school stored on the existing event. Adding an event also fans
 * out one unread notification per student and per staff user of that school through
 * NotificationService.
 */
package com.mivonia.school.service;

import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.NotificationDto;
import com.mivonia.school.dto.SchoolCalendarDto;
import com.mivonia.school.dto.StudentDto;
import com.mivonia.school.dto.UserDto;
import com.mivonia.school.exception.ResourceNotFoundException;
import com.mivonia.school.persistence.SchoolCalendar;
import com.mivonia.school.repository.SchoolCalendarRepository;
import com.mivonia.school.utils.AuthorizationUtils;
import com.mivonia.school.utils.CommonUtils;
import com.mivonia.school.utils.Mapper;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class SchoolCalendarService {

    private SchoolCalendarRepository schoolCalendarRepo;

    private StudentService studentService;

    private StaffService staffService;

    private NotificationService notificationService;

    public List<SchoolCalendarDto> getSchoolEvent(long schoolId, String stringStartDate,
                                                  String stringEndDate) {
        // Both bounds are parsed by CommonUtils and passed to a derived Between query, together
        // with the active flag, so inactive events are never listed.
        LocalDate startDate = CommonUtils.getDateFromString(stringStartDate);
        LocalDate endDate = CommonUtils.getDateFromString(stringEndDate);
        return schoolCalendarRepo.findAllBySchoolIdAndEventDateBetweenAndActiveFlag(schoolId,
                startDate, endDate, true).stream().map(Mapper::toSchoolCalendarDto).toList();
    }

    public SchoolCalendarDto addSchoolEvent(SchoolCalendarDto dto) {
        // The cast fails with a ClassCastException if the principal is not an AuthDto.
        AuthDto userDetails = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        String username = userDetails.getUsername();
        // One timestamp and one username are used for both the added and updated audit fields, so
        // a new event starts with equal values.
        LocalDateTime timestamp = LocalDateTime.now();
        SchoolCalendar schoolCalendar = Mapper.toSchoolCalendar(dto, timestamp, timestamp, username, username);
        // The DTO is built from the saved row before notifications go out, so the returned value
        // does not depend on the notification step.
        dto = Mapper.toSchoolCalendarDto(schoolCalendarRepo.save(schoolCalendar));
        sendNotifications(schoolCalendar);
        return dto;
    }

    public SchoolCalendarDto updateSchoolEvent(SchoolCalendarDto dto) {
        AuthDto userDetails = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        String username = userDetails.getUsername();
        // Ownership is taken from the stored event, not from the incoming DTO, so the write check
        // is against the school the event already belongs to.
        SchoolCalendar originalSchoolCalendar = schoolCalendarRepo.findById(dto.getId()).orElseThrow(() ->
                new ResourceNotFoundException("The calendar with the id " + dto.getId() + " is not found"));
        AuthorizationUtils.checkSchoolEventWrite(userDetails, originalSchoolCalendar.getSchoolId());
        LocalDateTime timestamp = LocalDateTime.now();
        // Keeps the original added date and author. Only the updated pair changes.
        SchoolCalendar schoolCalendar = Mapper.toSchoolCalendar(dto, originalSchoolCalendar.getAddedDate(),
                timestamp, originalSchoolCalendar.getAddedBy(), username);
        return Mapper.toSchoolCalendarDto(schoolCalendarRepo.save(schoolCalendar));
    }

    public void deleteSchoolEvent(long id) {
        // The write check runs only when an event with this id exists. The repository delete is
        // called in either case.
        schoolCalendarRepo.findById(id).ifPresent(event -> AuthorizationUtils.checkSchoolEventWrite(
                (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal(), event.getSchoolId()));
        schoolCalendarRepo.deleteSchoolEvent(id);
    }

    public void sendNotifications(SchoolCalendar calendar) {
        List<NotificationDto> notifications = new ArrayList<>();
        // The suffix is quoted into the pattern as literal text after the two-digit day. For
        // example, with suffix "rd" on 3 March and an English locale, the pattern yields "03rd
        // Mar".
        String suffix = CommonUtils.getDaySuffix(calendar.getEventDate().getDayOfMonth());
        String eventDate = calendar.getEventDate().format(DateTimeFormatter.ofPattern("dd'" + suffix + "' MMM"));
        // Students and staff users of the event's school each receive an identical message with
        // the event name, date and id, marked unread. The whole list is sent to
        // NotificationService in one call.
        List<StudentDto> students = studentService.getStudents(calendar.getSchoolId(), false);
        students.forEach(student -> {
            NotificationDto dto = new NotificationDto();
            dto.setData(Map.of("message", "New event: " + calendar.getEventName() +
                    " added on " + eventDate, "eventId", calendar.getId()));
            dto.setRead(false);
            dto.setUserId(student.getId());
            notifications.add(dto);
        });

        List<UserDto> staffList = staffService.getStaffUsers(calendar.getSchoolId(), false);
        staffList.forEach(staff -> {
            NotificationDto dto = new NotificationDto();
            dto.setData(Map.of("message", "New event: " + calendar.getEventName() +
                    " added on " + eventDate, "eventId", calendar.getId()));
            dto.setRead(false);
            dto.setUserId(staff.getId());
            notifications.add(dto);
        });
        notificationService.addNotifications(notifications);
    }
}
