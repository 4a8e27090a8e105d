/*
 * Creates, updates, lists, deletes and searches homework for a school's standard and section, and
 * notifies that section's students when homework is added or changed. Each read and write asks
 * AuthorizationUtils whether the caller may act on the target school, standard and section;
 * updates and status changes also check the stored row. Added and updated homework is filed under
 * the school's active academic year from SchoolService, while reads may name another year.
 * Recipients come from StudentService, and NotificationService stores one notification per
 * student.
 */
package com.mivonia.school.service;

import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.GlobalSearchResultDto;
import com.mivonia.school.dto.HomeworkDto;
import com.mivonia.school.dto.NotificationDto;
import com.mivonia.school.dto.UserDto;
import com.mivonia.school.exception.ResourceNotFoundException;
import com.mivonia.school.persistence.Homework;
import com.mivonia.school.repository.HomeworkRepository;
import com.mivonia.school.utils.AuthorizationUtils;
import com.mivonia.school.utils.CommonUtils;
import com.mivonia.school.utils.Mapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class HomeworkService {
    private HomeworkRepository homeworkRepo;

    private SchoolService schoolService;

    private StudentService studentService;

    private NotificationService notificationService;

    /**
     * The returned DTO is rebuilt from the saved entity so it carries the generated id, which the
     * notification data needs.
     */
    public HomeworkDto addHomework(HomeworkDto homeworkDto, String username) {
        AuthDto user = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        AuthorizationUtils.checkHomeworkWrite(user, homeworkDto.getSchoolId(), homeworkDto.getStandardId(), homeworkDto.getSectionId());
        // The year comes from the school's active academic year, not from the request.
        String academicYear = schoolService.getActiveAcademicYear(homeworkDto.getSchoolId()).getId().getName();
        Homework homework = Mapper.toHomework(homeworkDto, academicYear, username, LocalDateTime.now(), username, LocalDateTime.now());
        homework = homeworkRepo.save(homework);
        homeworkDto= Mapper.toHomeworkDto(homework);
        sendNotifications("HOMEWORK", "ADD_HOMEWORK", homeworkDto, academicYear, false);
        return homeworkDto;
    }

    public HomeworkDto updateHomework(long id, HomeworkDto dto, String username) {
        AuthDto user = (AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        AuthorizationUtils.checkHomeworkWrite(user, dto.getSchoolId(), dto.getStandardId(), dto.getSectionId());
        Homework originalHomework = homeworkRepo.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Homework with id: "+id+" is not found"));
        // Checking both the request's class and the stored row's class means a caller needs write
        // rights on the homework's current class as well as its new one.
        AuthorizationUtils.checkHomeworkWrite(user, originalHomework.getSchoolId(), originalHomework.getStandardId(), originalHomework.getSectionId());
        String academicYear = schoolService.getActiveAcademicYear(dto.getSchoolId()).getId().getName();
        // The original creator and creation time are kept, and setting the id makes save update
        // the existing row; the homework is also re-filed under the current active year.
        Homework homework = Mapper.toHomework(dto, academicYear, originalHomework.getCreatedBy(), originalHomework.getCreatedDate(), username, LocalDateTime.now());
        homework.setId(id);
        homework = homeworkRepo.save(homework);
        dto= Mapper.toHomeworkDto(homework);
        sendNotifications("HOMEWORK", "UPDATE_HOMEWORK",dto, academicYear, true);
        return dto;
    }

    public void addFileIdsToHomework(Long homeworkId, String[] attachments) {
        homeworkRepo.addFileIdsToHomework(homeworkId, attachments);
    }

    /**
     * The caller names the class; if the stored homework belongs to a different school, standard
     * or section, it is reported as not found, so rights on one class cannot delete another's
     * homework. An unknown id passes the filter and goes on to deleteById.
     */
    public void deleteHomework(long id, long schoolId, long standardId, long sectionId) {
        AuthDto user = (AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        AuthorizationUtils.checkHomeworkWrite(user, schoolId, standardId, sectionId);
        homeworkRepo.findById(id)
                .filter(homework -> !Objects.equals(homework.getSchoolId(), schoolId)
                        || !Objects.equals(homework.getStandardId(), standardId)
                        || !Objects.equals(homework.getSectionId(), sectionId))
                .ifPresent(homework -> {
                    throw new ResourceNotFoundException("Homework with id: " + id + " is not found");
                });
        homeworkRepo.deleteById(id);
    }

    public List<HomeworkDto> getHomeworks(Long schoolId, long standardId, long sectionId, String academicYear) {
        // A null year falls back to the school's active year.
        if (academicYear == null) {
            academicYear = schoolService.getActiveAcademicYear(schoolId).getId().getName();
        }
        AuthDto user = (AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        AuthorizationUtils.checkHomeworkRead(user, schoolId, standardId, sectionId);

        List<Homework> homeworks = homeworkRepo.findAllBySchoolIdAndStandardIdAndSectionIdAndAcademicYear(schoolId,  standardId, sectionId, academicYear);
        return homeworks.stream().map(Mapper::toHomeworkDto).toList();
    }

    public void updateStatusOfHomework(long id, long schoolId, String status, long standardId, long sectionId) {
        AuthDto user = (AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        AuthorizationUtils.checkHomeworkWrite(user, schoolId, standardId, sectionId);
        // The stored homework's class is checked too when the row exists; an unknown id skips this
        // check and goes straight to the status update.
        homeworkRepo.findById(id).ifPresent(homework -> AuthorizationUtils.checkHomeworkWrite(user, homework.getSchoolId(), homework.getStandardId(), homework.getSectionId()));
        homeworkRepo.updateStatusOfHomework(id, status);
    }

    public List<GlobalSearchResultDto> searchHomeworks(Long schoolId, String keyword) {
        // Each match becomes a result typed "HOMEWORK", built from its id, task name, task
        // description, standard and section.
        return homeworkRepo.searchHomeworks(schoolId, keyword)
                .stream()
                .map(homework -> Mapper.toGlobalSearchResultDto(homework.getId(), homework.getTaskName(), "HOMEWORK", homework.getTaskDesc(), homework.getStandardId(), homework.getSectionId()))
                .toList();
    }

    /**
     * Builds one data map and shares it across every student's notification; isUpdate only picks
     * the message text, while module and type come from the arguments.
     */
    private void sendNotifications(String notificationModule, String notificationType, HomeworkDto homeworkDto, String academicYear, boolean isUpdate) {
        List<NotificationDto> studentNotifications = new ArrayList<>();

        Long sectionId = homeworkDto.getSectionId();
        Long standardId = homeworkDto.getStandardId();

        String currentTime = CommonUtils.getStringDate(LocalDateTime.now());

        // Recipients are the student users of the homework's standard and section for the given
        // academic year.
        List<UserDto> users = studentService.getStudentUsers(homeworkDto.getSchoolId(), false,standardId, sectionId, academicYear);
        Map<String, Object> data = !isUpdate ? Map.of(
                "message", "New homework has been assigned for "+ homeworkDto.getSubjectName()+".",
                "homeworkId", homeworkDto.getId(),
                "standardId", homeworkDto.getStandardId(),
                "sectionId", homeworkDto.getSectionId(),
                "notificationModule", notificationModule,
                "notificationType", notificationType,
                "createdAt",currentTime
        ) : Map.of(
                "message", "Homework has been updated for "+ homeworkDto.getSubjectName()+".",
                "homeworkId", homeworkDto.getId(),
                "standardId", homeworkDto.getStandardId(),
                "sectionId", homeworkDto.getSectionId(),
                "notificationModule", notificationModule,
                "notificationType", notificationType,
                "createdAt",currentTime
        );
        // With 25 students this yields 25 unread notifications that all point to the same data map
        // and differ only in userId.
        users.forEach(user -> {
            NotificationDto dto = new NotificationDto();
            dto.setData(data);
            dto.setRead(false);
            dto.setUserId(user.getId());
            studentNotifications.add(dto);
        });

        notificationService.addNotifications(studentNotifications);
    }
}
