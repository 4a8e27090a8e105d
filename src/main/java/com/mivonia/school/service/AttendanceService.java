/*
 * Records, merges, reads and removes per-session class attendance, where one record is keyed by
 * school, standard, section, date, academic year and session and holds the students' entries as a
 * JSON string. Each public method authorizes the current principal through AuthorizationUtils
 * before touching the repository, and a blank academic year is filled with the school's active
 * year from SchoolService. Adds and updates end in sendNotifications, called after the records are
 * saved, which notifies the acting staff member and every listed student.
 */
package com.mivonia.school.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.mivonia.school.controller.AttendanceController;
import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.NotificationDto;
import com.mivonia.school.dto.StudentAttendanceDto;
import com.mivonia.school.dto.StudentListDto;
import com.mivonia.school.persistence.StudentAttendance;
import com.mivonia.school.persistence.embedded.StudentAttendanceId;
import com.mivonia.school.repository.StudentAttendanceRepository;
import com.mivonia.school.utils.AuthorizationUtils;
import com.mivonia.school.utils.CommonUtils;
import com.mivonia.school.utils.Mapper;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class AttendanceService {

  private StudentAttendanceRepository studentAttendanceRepo;
  private SchoolService schoolService;
  private NotificationService notificationService;
  private static Logger logger = LoggerFactory.getLogger(AttendanceController.class);

  public List<StudentAttendanceDto> addAttendanceOfStudent(
      final List<StudentAttendanceDto> dtos) throws JsonProcessingException {
    AuthDto user = (AuthDto) SecurityContextHolder.getContext()
        .getAuthentication().getPrincipal();
    // Requests are reduced to distinct school, standard and section triples so each class is
    // authorized once; for example, entries for classes (1,5,2), (1,5,2) and (1,5,3) give two
    // checks. List.of rejects nulls, so an entry missing any of these ids fails here with a
    // NullPointerException.
    Set<List<Long>> uniqueSections = dtos.stream().map(dto->
        List.of(dto.getSchoolId(), dto.getStandardId(),
            dto.getSectionId())).collect(Collectors.toSet());
    for (List<Long> section : uniqueSections) {
      AuthorizationUtils.checkAttendanceWrite(user, section.get(0), user.getScopes(),
          String.valueOf(section.get(1)), String.valueOf(section.get(2)));
    }
    // Entries are saved in one saveAll batch per school, and the batches are flattened back into a
    // single result list.
    List<StudentAttendanceDto> savedDtos = dtos.stream().collect(Collectors.groupingBy(StudentAttendanceDto::getSchoolId))
        .values().stream()
        .map(groupedDtos->{
          // Each dto whose academic year is blank gets the school's active year.
          groupedDtos.stream().filter(dto->StringUtils.isBlank(dto.getAcademicYearId()))
              .forEach(dto->dto.setAcademicYearId(schoolService.getActiveAcademicYear(dto.getSchoolId()).getId().getName()));
          // An entry whose conversion fails is logged and dropped, so it is not saved, returned or
          // notified.
          List<StudentAttendance> studentAttendances = groupedDtos.stream().map(dto->{
            try {
              return Mapper.toStudentAttendance(dto);
            } catch (JsonProcessingException e) {
              logger.error("Unexpected error occured while adding converting attendance dto to attendance", e);
              return null;
            }
          }).filter(Objects::nonNull).toList();
          studentAttendances = studentAttendanceRepo.saveAll(studentAttendances);
          return studentAttendances.stream().map(studentAttendance-> {
            try {
              return Mapper.toStudentAttendanceDto(studentAttendance);
            } catch (JsonProcessingException e) {
              return null;
            }
          }).toList();
        }).flatMap(groupedDtos->groupedDtos.stream())
        .toList();
    sendNotifications("ATTENDANCE", "ADD_ATTENDANCE", savedDtos, user.getId());
    return savedDtos;
  }




  public StudentAttendanceDto updateAttendanceOfStudent(
      StudentAttendanceDto dto) throws JsonProcessingException {
    AuthDto user = (AuthDto) SecurityContextHolder.getContext()
        .getAuthentication().getPrincipal();
    AuthorizationUtils.checkAttendanceWrite(user, dto.getSchoolId(), user.getScopes(),
        String.valueOf(dto.getStandardId()), String.valueOf(dto.getSectionId()));
    if (StringUtils.isBlank(dto.getAcademicYearId())) {
      dto.setAcademicYearId(schoolService.getActiveAcademicYear(dto.getSchoolId()).getId().getName());
    }
    // All six key parts must match the stored record exactly; the date and session come straight
    // from the request.
    StudentAttendanceId id = new StudentAttendanceId();
    id.setSchoolId(dto.getSchoolId());
    id.setStandardId(dto.getStandardId());
    id.setSectionId(dto.getSectionId());
    id.setDate(dto.getDate());
    id.setAcademicYearId(dto.getAcademicYearId());
    id.setSession(dto.getSession());
    Optional<StudentAttendance> optional = studentAttendanceRepo.findById(id);
    // With no stored record the call becomes an add, which authorizes again and sends
    // ADD_ATTENDANCE rather than UPDATE_ATTENDANCE notifications.
    if (optional.isEmpty()) {
      return addAttendanceOfStudent(List.of(dto)).get(0);
    }
    StudentAttendance studentAttendance = optional.get();
    List<StudentListDto> studentList = CommonUtils.objectMapper.readValue(studentAttendance.getStudentList(),
        new TypeReference<List<StudentListDto>>() {});

    // Entries from the request replace existing entries for the same student
    Map<String, StudentListDto> studentMap = studentList.stream().collect(Collectors.toMap(StudentListDto::getStudentId, v-> v));
    // Each incoming entry is stamped with the request's teacher id. Collectors.toMap above throws
    // IllegalStateException if the stored list already holds one student id twice, and the
    // rewritten list follows the map's iteration order, not the stored order.
    dto.getStudentList().forEach(student->{ student.setTeacherId(dto.getTeacherId()); studentMap.put(student.getStudentId(), student); });
    studentAttendance.setStudentList(CommonUtils.objectMapper.writeValueAsString(studentMap.values()));
    studentAttendanceRepo.save(studentAttendance);
    // The DTO is built from the entity handed to save, which already holds the merged list.
    StudentAttendanceDto savedDto = Mapper.toStudentAttendanceDto(studentAttendance);
    sendNotifications("ATTENDANCE", "UPDATE_ATTENDANCE", List.of(savedDto), user.getId());
    return savedDto;
  }

  public List<StudentAttendanceDto> getStudentAttendance(final Long schoolId,
      final Long standardId, final Long sectionId, final String monthYear,
      final Long studentId
      ) throws JsonProcessingException {
    AuthDto user = (AuthDto) SecurityContextHolder.getContext()
        .getAuthentication().getPrincipal();
    AuthorizationUtils.checkAttendanceRead(user, schoolId, user.getScopes(),
        String.valueOf(standardId), String.valueOf(sectionId), studentId);
    List<StudentAttendanceId> ids = new ArrayList<>();
    // monthYear is expected as "MM-yyyy"
    String[] monthYearParts = monthYear.split("-");
    // For "03-2024" the loop starts at 2024-03-01 and stops before 2024-04-01, giving 31 days
    // times the AM and PM sessions, or 62 candidate keys. Input without a dash or with non-numeric
    // parts throws here.
    LocalDate start = LocalDate.of(Integer.parseInt(monthYearParts[1]), Integer.parseInt(monthYearParts[0]), 1);
    LocalDate end = start.plusMonths(1);
    // Every key uses the school's active academic year, whatever month is requested.
    String academicYear = schoolService.getActiveAcademicYear(schoolId).getId().getName();
    while (start.isBefore(end)) {
      StudentAttendanceId id = new StudentAttendanceId();
      id.setSchoolId(schoolId);
      id.setStandardId(standardId);
      id.setSectionId(sectionId);
      id.setDate(start);
      id.setAcademicYearId(academicYear);
      id.setSession("AM");
      ids.add(id);
      id= new StudentAttendanceId();
      id.setSchoolId(schoolId);
      id.setStandardId(standardId);
      id.setSectionId(sectionId);
      id.setDate(start);
      id.setAcademicYearId(academicYear);
      id.setSession("PM");
      ids.add(id);
      start = start.plusDays(1);
    }
    // findAllById returns only keys that exist, so days without attendance are absent; records
    // whose student list cannot be parsed are logged and skipped.
    List<StudentAttendanceDto> dtos = studentAttendanceRepo.findAllById(ids).stream().map(attendance->{
      try {
        return Mapper.toStudentAttendanceDto(attendance);
      } catch (JsonProcessingException e) {
        logger.error("Error processing the student list", e);
        return null;
      }
    }).filter(Objects::nonNull).toList();
    if (studentId != null) {
      // With a student id, each record keeps only that student's entries, matched by parsing the
      // stored string id as a Long; records stay in the result even when this leaves their list
      // empty.
      dtos.stream().forEach(dto->dto.setStudentList(dto.getStudentList().stream().filter(student->studentId.equals(Long.valueOf(student.getStudentId()))).toList()));
    }
    return dtos;
  }




  /**
   * schoolId, standardId and sectionId are read as any JSON number. The date is parsed by
   * CommonUtils.
   */
  public void deleteStudentAttendance(final Map<String, Object> body) throws JsonProcessingException {
    // A missing schoolId, standardId or sectionId key causes a NullPointerException on unboxing,
    // and a value of another JSON type causes a ClassCastException.
    final List<String> studentList = (List<String>) body.get("studentList");
    final Long schoolId = ((Number) body.get("schoolId")).longValue();
    final LocalDate date = CommonUtils.getDateFromString((String) body.get("date"));
    final String session = (String) body.get("session");
    final Long standardId = ((Number) body.get("standardId")).longValue();
    final Long sectionId = ((Number) body.get("sectionId")).longValue();

    AuthDto user = (AuthDto) SecurityContextHolder.getContext()
        .getAuthentication().getPrincipal();
    AuthorizationUtils.checkAttendanceWrite(user, schoolId, user.getScopes(),
        String.valueOf(standardId), String.valueOf(sectionId));
    String academicYear = schoolService.getActiveAcademicYear(schoolId).getId().getName();
    StudentAttendanceId id = new StudentAttendanceId();
    id.setSchoolId(schoolId);
    id.setStandardId(standardId);
    id.setSectionId(sectionId);
    id.setDate(date);
    id.setAcademicYearId(academicYear);
    id.setSession(session);
    // A null or empty student list means the whole record for that class session is deleted.
    if (CollectionUtils.isEmpty(studentList)) {
      studentAttendanceRepo.deleteById(id);
    }
    Optional<StudentAttendance> optional = studentAttendanceRepo.findById(id);
    if (optional.isPresent()) {
      StudentAttendance studentAttendance = optional.get();
      List<StudentListDto> originalStudentList = CommonUtils.objectMapper.readValue(studentAttendance.getStudentList(),
          new TypeReference<List<StudentListDto>>() {});
      // Listed student ids are removed from the stored entries by comparing id strings; for
      // example, stored entries for 11, 12 and 13 with studentList ["12"] leave 11 and 13.
      originalStudentList = originalStudentList.stream().filter(student->!studentList.contains(student.getStudentId())).toList();
      studentAttendance.setStudentList(CommonUtils.objectMapper.writeValueAsString(originalStudentList));
      studentAttendanceRepo.save(studentAttendance);
    }
  }

  /**
   * Builds one staff notification per record, addressed to staffId, and one per student entry,
   * addressed to the student id parsed as a long; for example, two records with 30 and 25 students
   * give 2 staff and 55 student notifications. All of them share one creation time, and the staff
   * batch is sent before the student batch.
   */
  private  void sendNotifications(final String notificationModule, final String notificationType,
      final List<StudentAttendanceDto> dtos, final Long staffId) {
    List<NotificationDto> staffNotifications = new ArrayList<>();
    List<NotificationDto> studentNotifications = new ArrayList<>();
    String currentTime = CommonUtils.getStringDate(LocalDateTime.now());
    dtos.stream().forEach(dto -> {
      NotificationDto staffNotification = new NotificationDto();
      // Map.of rejects null values, so a record with no teacher, standard or section id throws
      // NullPointerException here.
      staffNotification.setData(Map.of("message", "Attendance Uploaded Successfully",
          "teacherId", dto.getTeacherId(),
          "standardId", dto.getStandardId(), "sectionId", dto.getSectionId(),
          "notificationModule", notificationModule, "notificationType", notificationType,
          "createdAt", currentTime));
      staffNotification.setRead(false);
      staffNotification.setUserId(staffId);
      staffNotifications.add(staffNotification);
      dto.getStudentList().forEach(studentattendance->{
        NotificationDto studentNotification = new  NotificationDto();
        studentNotification.setData(Map.of("message", "Your attendance has been marked",
            "standardId", dto.getStandardId(), "sectionId", dto.getSectionId(),
            "notificationModule", notificationModule, "notificationType", notificationType,
            "createdAt", currentTime));
        studentNotification.setRead(false);
        studentNotification.setUserId(Long.parseLong(studentattendance.getStudentId()));
        studentNotifications.add(studentNotification);
      });
    });
    notificationService.addNotifications(staffNotifications);
    notificationService.addNotifications(studentNotifications);
  }

  public AttendanceService(
      final StudentAttendanceRepository studentAttendanceRepo,
      final SchoolService schoolService,
      final NotificationService notificationService) {
    this.studentAttendanceRepo = studentAttendanceRepo;
    this.schoolService = schoolService;
    this.notificationService = notificationService;
  }
}
