/*
 * Converts between the school application's persistence entities and its DTOs in both directions,
 * using static methods that share no state except a Jackson ObjectMapper. Many entity builders
 * take their audit values (who and when) from the caller. toStudent and toStaff instead stamp
 * LocalDateTime.now() themselves and, on update, copy the creation fields from the stored user.
 * Several entity fields hold JSON text, such as attendance lists, exam class sections, fee
 * components, timetables, public module info and notification data. Each is written with Jackson
 * on the way in and parsed on the way out, so each pair of methods must agree on that JSON shape.
 */
package com.mivonia.school.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivonia.school.dto.AccessControlDto;
import com.mivonia.school.dto.AccessRequestDto;
import com.mivonia.school.dto.AddAssetDto;
import com.mivonia.school.dto.AddFeesDto;
import com.mivonia.school.dto.CommonPublicModuleDto;
import com.mivonia.school.dto.DocumentDto;
import com.mivonia.school.dto.DocumentListDto;
import com.mivonia.school.dto.ExamDto;
import com.mivonia.school.dto.ExamResultDto;
import com.mivonia.school.dto.GlobalSearchResultDto;
import com.mivonia.school.dto.HolidayDto;
import com.mivonia.school.dto.HomeworkDto;
import com.mivonia.school.dto.NotificationDto;
import com.mivonia.school.dto.SchoolCalendarDto;
import com.mivonia.school.dto.SchoolDto;
import com.mivonia.school.dto.SectionDto;
import com.mivonia.school.dto.StaffDto;
import com.mivonia.school.dto.StandardDto;
import com.mivonia.school.dto.StandardFeesDto;
import com.mivonia.school.dto.StandardSectionDto;
import com.mivonia.school.dto.StudentAttendanceDto;
import com.mivonia.school.dto.StudentDto;
import com.mivonia.school.dto.StudentListDto;
import com.mivonia.school.dto.SubjectDto;
import com.mivonia.school.dto.TimeTableDto;
import com.mivonia.school.dto.UserConfigurationDto;
import com.mivonia.school.dto.UserDto;
import com.mivonia.school.dto.VibeCommentsDto;
import com.mivonia.school.dto.VibeDto;
import com.mivonia.school.dto.VibeLikeDto;
import com.mivonia.school.persistence.AccessControl;
import com.mivonia.school.persistence.AccessRequest;
import com.mivonia.school.persistence.AssetCategory;
import com.mivonia.school.persistence.AssetTypes;
import com.mivonia.school.persistence.Exam;
import com.mivonia.school.persistence.ExamResult;
import com.mivonia.school.persistence.FeeTerms;
import com.mivonia.school.persistence.Holiday;
import com.mivonia.school.persistence.Homework;
import com.mivonia.school.persistence.Notification;
import com.mivonia.school.persistence.PublicModule;
import com.mivonia.school.persistence.School;
import com.mivonia.school.persistence.SchoolCalendar;
import com.mivonia.school.persistence.SchoolDocument;
import com.mivonia.school.persistence.SchoolImage;
import com.mivonia.school.persistence.SchoolUser;
import com.mivonia.school.persistence.Section;
import com.mivonia.school.persistence.SectionStudent;
import com.mivonia.school.persistence.SectionSubject;
import com.mivonia.school.persistence.Standard;
import com.mivonia.school.persistence.StandardFees;
import com.mivonia.school.persistence.StandardFeesTerm;
import com.mivonia.school.persistence.StandardSection;
import com.mivonia.school.persistence.StudentAttendance;
import com.mivonia.school.persistence.StudentFees;
import com.mivonia.school.persistence.Subject;
import com.mivonia.school.persistence.TimeTable;
import com.mivonia.school.persistence.UserConfiguration;
import com.mivonia.school.persistence.Vibe;
import com.mivonia.school.persistence.VibeComments;
import com.mivonia.school.persistence.VibeLikes;
import com.mivonia.school.persistence.embedded.AccessControlId;
import com.mivonia.school.persistence.embedded.ExamResultId;
import com.mivonia.school.persistence.embedded.HolidayId;
import com.mivonia.school.persistence.embedded.SectionSubjectId;
import com.mivonia.school.persistence.embedded.StudentAttendanceId;
import com.mivonia.school.persistence.embedded.TimeTableId;
import com.mivonia.school.persistence.embedded.UserConfigurationId;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;

/**
 * Every method builds a fresh entity or DTO and returns it. Argument objects are left untouched,
 * except in toStudentAttendance, which writes the teacher id into the DTO's own student entries
 * before serializing them.
 */
public final class Mapper {

    /**
     * Used only by toStudentAttendance and toStudentAttendanceDto. Every other JSON conversion in
     * this class goes through CommonUtils.objectMapper, so configuring one mapper has no effect on
     * the other.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Copies the school DTO field by field into a new entity. The four audit values come from the
     * parameters rather than the DTO. The DTO's mobileNumber lands in the entity's mobileNo, and
     * the logo travels as a separate SchoolImage object.
     */
    public static School toSchool(final SchoolDto schoolDto,
                                  final String addedBy, final LocalDateTime addedDate,
                                  final String updatedBy, final LocalDateTime updatedDate, final Long imageId) {


        School school = new School();
        school.setSchoolName(schoolDto.getSchoolName());
        school.setSchoolLocation(schoolDto.getSchoolLocation());
        school.setId(schoolDto.getId());
        school.setCreatedBy(addedBy);
        school.setCreatedDate(addedDate);
        school.setUpdatedBy(updatedBy);
        school.setUpdatedDate(updatedDate);
        school.setAdminFirstName(schoolDto.getAdminFirstName());
        school.setAdminMiddleName(schoolDto.getAdminMiddleName());
        school.setAdminLastName(schoolDto.getAdminLastName());
        school.setEmail(schoolDto.getEmail());
        school.setMobileNo(schoolDto.getMobileNumber());
        school.setAdditionalInfo(schoolDto.getAdditionalInfo());
        // A logo that is null, empty or only whitespace attaches no SchoolImage at all, so
        // schoolLogo stays unset and imageId is not used. Any other string becomes the image
        // content, stored under the given imageId.
        if (StringUtils.isNotBlank(schoolDto.getSchoolLogo())) {
            SchoolImage schoolImage = new SchoolImage();
            schoolImage.setId(imageId);
            schoolImage.setImage(schoolDto.getSchoolLogo());
            school.setSchoolLogo(schoolImage);
        }
        return school;
    }

    /**
     * Reverses toSchool, except for the academic year. The entity does not supply that value here,
     * so it comes from the caller. Audit dates are turned into strings by
     * CommonUtils.getStringDate, like the date fields in the other DTO builders.
     */
    public static SchoolDto toSchoolDto(School school, String activeAcademicYear) {

        SchoolDto schoolDto = new SchoolDto();
        schoolDto.setId(school.getId());
        schoolDto.setSchoolName(school.getSchoolName());
        schoolDto.setSchoolLocation(school.getSchoolLocation());
        schoolDto.setAdminFirstName(school.getAdminFirstName());
        schoolDto.setAdminMiddleName(school.getAdminMiddleName());
        schoolDto.setAdminLastName(school.getAdminLastName());
        schoolDto.setMobileNumber(school.getMobileNo());
        schoolDto.setEmail(school.getEmail());
        schoolDto.setAdditionalInfo(school.getAdditionalInfo());
        // A school without a SchoolImage yields a null logo string instead of failing on getImage.
        schoolDto.setSchoolLogo(school.getSchoolLogo() != null ? school.getSchoolLogo().getImage() : null);
        schoolDto.setAcademicYear(activeAcademicYear);
        schoolDto.setCreatedBy(school.getCreatedBy());
        schoolDto.setCreatedDate(CommonUtils.getStringDate(school.getCreatedDate()));
        schoolDto.setUpdatedBy(school.getUpdatedBy());
        schoolDto.setUpdatedDate(CommonUtils.getStringDate(school.getUpdatedDate()));
        return schoolDto;
    }

    /**
     * Builds a Standard from the DTO. The DTO's linked sections are not read at all, and the audit
     * values come from the parameters, so a DTO's own createdBy or createdDate never reaches the
     * entity.
     */
    public static Standard toStandard(final StandardDto standardDto, final LocalDateTime createdDt, final String createdBy,
                                      final LocalDateTime updatedDt, final String updatedBy) {
        Standard standard = new Standard();
        standard.setStandardId(standardDto.getStandardId());
        standard.setName(standardDto.getName());
        standard.setSchoolId(standardDto.getSchoolId());
        standard.setStandardIcon(standardDto.getStandardIcon());
        standard.setLinkedStaffId(standardDto.getLinkedStaffId());
        standard.setLinkedStaffName(standardDto.getLinkedStaffName());
        standard.setCreatedDt(createdDt);
        standard.setCreatedBy(createdBy);
        standard.setUpdatedDt(updatedDt);
        standard.setUpdatedBy(updatedBy);
        return standard;
    }

    /**
     * linkedSections is streamed directly, so it must not be null; an empty list gives the DTO an
     * empty list of sections. Each entry is reduced by toStandardSectionDto. The updated-by value
     * goes into the DTO setter as it is named.
     */
    public static StandardDto toStandardDto(final Standard standard, final List<StandardSection> linkedSections) {
        StandardDto standardDto = new StandardDto();
        standardDto.setStandardId(standard.getStandardId());
        standardDto.setName(standard.getName());
        standardDto.setSchoolId(standard.getSchoolId());
        standardDto.setStandardIcon(standard.getStandardIcon());
        standardDto.setLinkedStaffId(standard.getLinkedStaffId());
        standardDto.setLinkedStaffName(standard.getLinkedStaffName());
        standardDto.setLinkedSections(linkedSections.stream().map(linkedSection -> Mapper.toStandardSectionDto(linkedSection)).toList());
        standardDto.setCreatedBy(standard.getCreatedBy());
        standardDto.setCreatedDate(CommonUtils.getStringDate(standard.getCreatedDt()));
        standardDto.setUpdatedDate(CommonUtils.getStringDate(standard.getUpdatedDt()));
        standardDto.setUpdatyedBy(standard.getUpdatedBy());
        return standardDto;
    }

    /**
     * Only the section id is read from the StandardSection's composite id. It is paired with the
     * linked staff id and the student strength; nothing else from the link row is carried over.
     */
    private static StandardSectionDto toStandardSectionDto(final StandardSection standardSection) {
        StandardSectionDto standardSectionDto = new StandardSectionDto();
        standardSectionDto.setSectionId(standardSection.getId().getSectionId());
        standardSectionDto.setStaffId(standardSection.getLinkedStaffId());
        standardSectionDto.setStudentStrength(standardSection.getStudentStrength());
        return standardSectionDto;
    }

    /**
     * Plain field copy for a section, with the four audit values taken from the parameters in the
     * order createdBy, createdDt, updatedBy, updatedDt. This order differs from toStandard, which
     * takes the date before the user.
     */
    public static Section toSection(final SectionDto sectionDto, final String createdBy, final LocalDateTime createdDt,
                                    final String updatedBy, final LocalDateTime updatedDt) {
        Section section = new Section();
        section.setSectionId(sectionDto.getSectionId());
        section.setName(sectionDto.getName());
        section.setSchoolId(sectionDto.getSchoolId());
        section.setSectionIcon(sectionDto.getSectionIcon());
        section.setCreatedDt(createdDt);
        section.setCreatedBy(createdBy);
        section.setUpdatedDt(updatedDt);
        section.setUpdatedBy(updatedBy);
        return section;
    }

    /**
     * Only identity, name, school and icon are copied. The section's audit fields do not reach the
     * DTO.
     */
    public static SectionDto toSectionDto(final Section section) {
        SectionDto sectionDto = new SectionDto();
        sectionDto.setSectionId(section.getSectionId());
        sectionDto.setName(section.getName());
        sectionDto.setSchoolId(section.getSchoolId());
        sectionDto.setSectionIcon(section.getSectionIcon());
        return sectionDto;
    }

    /**
     * Builds the student view from the user row and an optional section link. Without a link, the
     * section and standard ids stay unset. Scopes are set to an empty list regardless of what the
     * stored user holds. The registration number comes from the user row, whereas toUserDto takes
     * it from the section roll number.
     */
    public static StudentDto toStudentDto(final SchoolUser student, final SectionStudent sectionStudent) {
        StudentDto studentDto = new StudentDto();
        studentDto.setId(student.getUserId());
        studentDto.setFirstName(student.getFirstName());
        studentDto.setLastName(student.getLastName());
        studentDto.setMiddleName(student.getMiddleName());
        studentDto.setUsername(student.getUsername());
        studentDto.setActive(student.isActive());
        if (sectionStudent != null) {
            studentDto.setSectionId(sectionStudent.getSectionId());
            studentDto.setStandardId(sectionStudent.getStandardId());
        }
        studentDto.setSchoolId(student.getSchoolId());
        studentDto.setRegistrationNumber(student.getRegistrationNumber());
        studentDto.setEmail(student.getEmail());
        studentDto.setMobile(student.getMobile());
        studentDto.setParentName(student.getParentName());
        studentDto.setDateOfBirth(CommonUtils.getStringDate(student.getDateOfBirth()));
        studentDto.setProfileImage(student.getProfileImage());
        studentDto.setScopes(List.of());
        studentDto.setGender(student.getGender());
        return studentDto;
    }

    /**
     * Stores one attendance sheet under a composite key of standard, section, school, date,
     * academic year and session, so two sheets with the same six values map to the same key. The
     * whole student list is packed into one JSON string with the class's own mapper, and a
     * serialization failure propagates as JsonProcessingException.
     */
    public static StudentAttendance toStudentAttendance(final StudentAttendanceDto studentAttendanceDto) throws JsonProcessingException {
        StudentAttendance studentAttendance = new StudentAttendance();
        StudentAttendanceId studentAttendanceId = new StudentAttendanceId();
        studentAttendanceId.setStandardId(studentAttendanceDto.getStandardId());
        studentAttendanceId.setSectionId(studentAttendanceDto.getSectionId());
        studentAttendanceId.setSchoolId(studentAttendanceDto.getSchoolId());
        studentAttendanceId.setDate(studentAttendanceDto.getDate());
        studentAttendanceId.setAcademicYearId(studentAttendanceDto.getAcademicYearId());
        studentAttendanceId.setSession(studentAttendanceDto.getSession());
        studentAttendance.setStudentAttendanceId(studentAttendanceId);
        // The DTO's student list must not be null. The teacher id is copied into every entry
        // before serializing because no other field of the entity receives it here, and
        // toStudentAttendanceDto reads it back from the first entry. This changes the caller's
        // StudentListDto objects.
        studentAttendanceDto.getStudentList().forEach(student -> student.setTeacherId(studentAttendanceDto.getTeacherId()));
        studentAttendance.setStudentList(objectMapper.writeValueAsString(studentAttendanceDto.getStudentList()));
        return studentAttendance;
    }

    /**
     * Parses the stored JSON back into StudentListDto entries with the same mapper that wrote it,
     * then copies the six key parts from the composite id. Malformed JSON reaches the caller as
     * JsonProcessingException.
     */
    public static StudentAttendanceDto toStudentAttendanceDto(final StudentAttendance studentAttendance) throws JsonProcessingException {
        StudentAttendanceDto studentAttendanceDto = new StudentAttendanceDto();
        List<StudentListDto> studentList = objectMapper.readValue(studentAttendance.getStudentList(), new TypeReference<List<StudentListDto>>() {
        });
        studentAttendanceDto.setDate(studentAttendance.getStudentAttendanceId().getDate());
        studentAttendanceDto.setSession(studentAttendance.getStudentAttendanceId().getSession());
        studentAttendanceDto.setSectionId(studentAttendance.getStudentAttendanceId().getSectionId());
        studentAttendanceDto.setStandardId(studentAttendance.getStudentAttendanceId().getStandardId());
        studentAttendanceDto.setSchoolId(studentAttendance.getStudentAttendanceId().getSchoolId());
        // The teacher id is taken from the first entry; a sheet whose students were all taken off has none.
        studentAttendanceDto.setTeacherId(studentList.isEmpty() ? null : studentList.get(0).getTeacherId());
        studentAttendanceDto.setAcademicYearId(studentAttendance.getStudentAttendanceId().getAcademicYearId());
        studentAttendanceDto.setStudentList(studentList);
        return studentAttendanceDto;
    }

    /**
     * Produces the SchoolUser to save for a student. Given an originalStudent, it merges the
     * request onto the stored user; given null, it creates a new user from the DTO alone. In both
     * branches the role is fixed to "student" and scopes are an empty list, whatever the DTO
     * carries.
     */
    public static SchoolUser toStudent(final StudentDto studentDto, final SchoolUser originalStudent, final String loggedUser) {
        if (originalStudent != null) {
            SchoolUser newStudent = new SchoolUser();
            //mandatory fields should remain the same:
            newStudent.setUserId(originalStudent.getUserId());
            newStudent.setUsername(originalStudent.getUsername());
            //remaining fields take the requested value, falling back to the original one.
            newStudent.setFirstName(ObjectUtils.firstNonNull(studentDto.getFirstName(), originalStudent.getFirstName()));
            newStudent.setLastName(ObjectUtils.firstNonNull(studentDto.getLastName(), originalStudent.getLastName()));
            newStudent.setMiddleName(ObjectUtils.firstNonNull(studentDto.getMiddleName(), originalStudent.getMiddleName()));
            newStudent.setEmail(ObjectUtils.firstNonNull(studentDto.getEmail(), originalStudent.getEmail()));
            // The requested password is encrypted first. If the encrypted result is null, empty or
            // only whitespace, StringUtils.firstNonBlank falls back to the stored password;
            // otherwise the new value replaces it.
            newStudent.setPassword(StringUtils.firstNonBlank(CommonUtils.encryptPassword(studentDto.getPassword()), originalStudent.getPassword()));
            newStudent.setRole("student");
            newStudent.setScopes(List.of());
            // Active flag, school and creation audit are read only from the stored user, so this
            // branch never takes them from the request. Only the updated time, set to now, and the
            // updating user change on every call.
            newStudent.setActive(originalStudent.isActive());
            newStudent.setSchoolId(originalStudent.getSchoolId());
            newStudent.setCreatedDt(originalStudent.getCreatedDt());
            newStudent.setCreatedBy(originalStudent.getCreatedBy());
            newStudent.setUpdatedDt(LocalDateTime.now());
            newStudent.setUpdatedBy(loggedUser);
            newStudent.setMobile(ObjectUtils.firstNonNull(studentDto.getMobile(), originalStudent.getMobile()));
            newStudent.setGender(ObjectUtils.firstNonNull(studentDto.getGender(), originalStudent.getGender()));
            newStudent.setParentName(ObjectUtils.firstNonNull(studentDto.getParentName(), originalStudent.getParentName()));
            newStudent.setRegistrationNumber(ObjectUtils.firstNonNull(studentDto.getRegistrationNumber(), originalStudent.getRegistrationNumber()));
            // A non-null date of birth is parsed and replaces the stored one, and null keeps the
            // stored date. As with the firstNonNull fields above, a request therefore cannot clear
            // any of these values by sending null.
            newStudent.setDateOfBirth(studentDto.getDateOfBirth() != null ? CommonUtils.getDateFromString(studentDto.getDateOfBirth()) : originalStudent.getDateOfBirth());
            // The profile image has three cases. An empty string clears it to null even when a
            // picture is stored, null keeps the stored image, and any other value replaces it.
            // This is the only field the update branch lets a request clear.
            if ("".equals(studentDto.getProfileImage())) {
                newStudent.setProfileImage(null);
            } else {
                newStudent.setProfileImage(ObjectUtils.firstNonNull(studentDto.getProfileImage(), originalStudent.getProfileImage()));
            }
            return newStudent;

        } else {
            // Create branch: identity, names, contact data and the date of birth come straight
            // from the DTO. The password is encrypted, and both audit users are set to loggedUser.
            // The active flag defaults to true when the DTO leaves it null, so only an explicit
            // false creates an inactive student.
            SchoolUser student = new SchoolUser();
            student.setUserId(studentDto.getId());
            student.setUsername(studentDto.getUsername());
            student.setFirstName(studentDto.getFirstName());
            student.setLastName(studentDto.getLastName());
            student.setMiddleName(studentDto.getMiddleName());
            student.setEmail(studentDto.getEmail());
            student.setPassword(CommonUtils.encryptPassword(studentDto.getPassword()));
            student.setRole("student");
            student.setDateOfBirth(CommonUtils.getDateFromString(studentDto.getDateOfBirth()));
            student.setProfileImage(studentDto.getProfileImage());
            student.setScopes(List.of());
            student.setActive(studentDto.getActive() == null || studentDto.getActive());
            student.setSchoolId(studentDto.getSchoolId());
            student.setCreatedDt(LocalDateTime.now());
            student.setCreatedBy(loggedUser);
            student.setUpdatedDt(LocalDateTime.now());
            student.setUpdatedBy(loggedUser);
            student.setMobile(studentDto.getMobile());
            student.setParentName(studentDto.getParentName());
            student.setRegistrationNumber(studentDto.getRegistrationNumber());
            student.setProfileImage(studentDto.getProfileImage());
            student.setGender(studentDto.getGender());
            student.setDateOfBirth(CommonUtils.getDateFromString(studentDto.getDateOfBirth()));
            return student;

        }

    }

    /**
     * Copies a homework row into the DTO, formatting taskTime and taskDue as strings. The entity's
     * uploadedById is exposed as uploadedBy. Academic year and audit fields are not copied.
     */
    public static HomeworkDto toHomeworkDto(final Homework homework) {
        HomeworkDto homeworkDto = new HomeworkDto();
        homeworkDto.setId(homework.getId());
        homeworkDto.setSchoolId(homework.getSchoolId());
        homeworkDto.setSectionId(homework.getSectionId());
        homeworkDto.setStandardId(homework.getStandardId());
        homeworkDto.setTaskName(homework.getTaskName());
        homeworkDto.setTaskDesc(homework.getTaskDesc());
        homeworkDto.setStatus(homework.getStatus());
        homeworkDto.setTaskTime(CommonUtils.getStringDate(homework.getTaskTime()));
        homeworkDto.setTaskDue(CommonUtils.getStringDate(homework.getTaskDue()));
        homeworkDto.setSubjectId(homework.getSubjectId());
        homeworkDto.setSubjectName(homework.getSubjectName());
        homeworkDto.setUploadedBy(homework.getUploadedById());
        homeworkDto.setUploadedByName(homework.getUploadedByName());
        homeworkDto.setAttachments(homework.getAttachments());
        return homeworkDto;
    }

    /**
     * Reverses toHomeworkDto. taskTime and taskDue are parsed by
     * CommonUtils.getDateTimeFromString, uploadedBy goes back into uploadedById, and the academic
     * year and audit values come from the parameters rather than the DTO.
     */
    public static Homework toHomework(final HomeworkDto homeworkDto,
                                       final String academicYear, final String addedBy, final LocalDateTime addedDate,
                                       final String updatedBy, final LocalDateTime updatedDate) {
        Homework homework = new Homework();
        homework.setId(homeworkDto.getId());
        homework.setSchoolId(homeworkDto.getSchoolId());
        homework.setSectionId(homeworkDto.getSectionId());
        homework.setStandardId(homeworkDto.getStandardId());
        homework.setTaskName(homeworkDto.getTaskName());
        homework.setTaskDesc(homeworkDto.getTaskDesc());
        homework.setStatus(homeworkDto.getStatus());
        homework.setTaskTime(CommonUtils.getDateTimeFromString(homeworkDto.getTaskTime()));
        homework.setTaskDue(CommonUtils.getDateTimeFromString(homeworkDto.getTaskDue()));
        homework.setSubjectId(homeworkDto.getSubjectId());
        homework.setSubjectName(homeworkDto.getSubjectName());
        homework.setUploadedById(homeworkDto.getUploadedBy());
        homework.setUploadedByName(homeworkDto.getUploadedByName());
        homework.setAttachments(homeworkDto.getAttachments());
        homework.setAcademicYear(academicYear);
        homework.setCreatedBy(addedBy);
        homework.setCreatedDate(addedDate);
        homework.setUpdatedBy(updatedBy);
        homework.setUpdatedDate(updatedDate);
        return homework;
    }

    /**
     * Subjects pass straight through. linkedClassSections is written as JSON text with
     * CommonUtils.objectMapper, and a serialization failure propagates as JsonProcessingException.
     * The exam date is parsed as a date-time from the DTO string.
     */
    public static Exam toExam(final ExamDto examDto,
                               final String createdBy, final LocalDateTime createdDate,
                               final String updatedBy, final LocalDateTime updatedDate) throws JsonProcessingException {
        Exam exam = new Exam();
        exam.setExamSubjects(examDto.getSubjects());
        exam.setId(examDto.getId());
        exam.setExamName(examDto.getExamName());
        exam.setSchoolId(examDto.getSchoolId());
        exam.setAcademicYear(examDto.getAcademicYear());
        exam.setExamDate(CommonUtils.getDateTimeFromString(examDto.getExamDate()));
        exam.setLinkedClassSections(CommonUtils.objectMapper.writeValueAsString(examDto.getLinkedClassSections()));
        exam.setTentativeMsg(examDto.getTentativeMsg());
        exam.setCreatedBy(createdBy);
        exam.setCreatedDate(createdDate);
        exam.setUpdatedBy(updatedBy);
        exam.setUpdatedDate(updatedDate);
        return exam;
    }

    public static ExamDto toExamDto(final Exam exam) throws JsonProcessingException {
        ExamDto examDto = new ExamDto();
        examDto.setId(exam.getId());
        examDto.setSchoolId(exam.getSchoolId());
        examDto.setAcademicYear(exam.getAcademicYear());
        examDto.setExamName(exam.getExamName());
        examDto.setSubjects(exam.getExamSubjects());
        examDto.setExamDate(CommonUtils.getStringDate(exam.getExamDate()));
        examDto.setTentativeMsg(exam.getTentativeMsg());
        examDto.setCreatedBy(exam.getCreatedBy());
        examDto.setCreatedDate(CommonUtils.getStringDate(exam.getCreatedDate()));
        examDto.setUpdatedBy(exam.getUpdatedBy());
        examDto.setUpdatedDate(CommonUtils.getStringDate(exam.getUpdatedDate()));
        // The stored text is read back as a list of maps with string keys and string values, which
        // is the shape toExam is expected to have written from the DTO's linkedClassSections.
        examDto.setLinkedClassSections(CommonUtils.objectMapper.readValue(exam.getLinkedClassSections(),
                new TypeReference<List<Map<String, String>>>() {
                }));
        return examDto;
    }

    /**
     * The one username and timestamp fill both the created and updated audit fields. Mapping an
     * edit through this method therefore sets createdBy and createdDt to the given values as well.
     */
    public static Subject toSubject(final SubjectDto subjectDto, final String username, final LocalDateTime createdDt) {
        Subject subject = new Subject();
        subject.setSubjectId(subjectDto.getSubjectId());
        subject.setSchoolId(subjectDto.getSchoolId());
        subject.setSubject(subjectDto.getSubjectName());
        subject.setActive(subjectDto.isActive());
        subject.setCreatedBy(username);
        subject.setCreatedDt(createdDt);
        subject.setUpdatedBy(username);
        subject.setUpdatedDt(createdDt);
        return subject;
    }

    /**
     * A plain Subject carries no section link. Section, standard and staff fields are therefore
     * null, and percentCovered and subjectDefaultMarks are -1, while the SectionSubject overload
     * fills all of these from its row. The academic year is left unset here.
     */
    public static SubjectDto toSubjectDto(final Subject subject) {
        final var subjectDto = new SubjectDto();
        subjectDto.setSchoolId(subject.getSchoolId());
        subjectDto.setSectionId(null);
        subjectDto.setStandardId(null);
        subjectDto.setSubjectId(subject.getSubjectId());
        subjectDto.setActive(subject.isActive());
        subjectDto.setSubjectName(subject.getSubject());
        subjectDto.setSubjectStaffId(null);
        subjectDto.setSubjectStaffName(null);
        subjectDto.setPercentCovered(-1);
        subjectDto.setSubjectDefaultMarks(-1);
        subjectDto.setCreatedBy(subject.getCreatedBy());
        subjectDto.setCreatedDt(CommonUtils.getStringDate(subject.getCreatedDt()));
        subjectDto.setUpdatedBy(subject.getUpdatedBy());
        subjectDto.setUpdatedDt(CommonUtils.getStringDate(subject.getUpdatedDt()));
        return subjectDto;
    }

    /**
     * Overload for the per-section link row. School, section, standard, subject and academic year
     * all come from the composite id, staff and coverage come from the row, and audit fields are
     * not copied.
     */
    public static SubjectDto toSubjectDto(final SectionSubject sectionSubject) {
        final var subjectDto = new SubjectDto();
        subjectDto.setSchoolId(sectionSubject.getId().getSchoolId());
        subjectDto.setSectionId(sectionSubject.getId().getSectionId());
        subjectDto.setStandardId(sectionSubject.getId().getStandardId());
        subjectDto.setSubjectId(sectionSubject.getId().getSubjectId());
        subjectDto.setAcademicYear(sectionSubject.getId().getAcademicYear());
        subjectDto.setActive(sectionSubject.isActive());
        subjectDto.setSubjectName(sectionSubject.getSubjectName());
        subjectDto.setSubjectStaffId(sectionSubject.getStaffId());
        subjectDto.setSubjectStaffName(sectionSubject.getStaffName());
        subjectDto.setPercentCovered(sectionSubject.getPercentageCovered());
        subjectDto.setSubjectDefaultMarks(sectionSubject.getSubjectDefaultMarks());
        return subjectDto;
    }

    /**
     * Inverse of the SectionSubject overload. The same five DTO fields form the composite key, so
     * two DTOs that differ only in staff, coverage or default marks map to the same key.
     */
    public static SectionSubject toSectionSubject(final SubjectDto subjectDto, final String createdBy,
                                                   final LocalDateTime createdDate, final String updatedBy, final LocalDateTime updatedDate) {
        SectionSubject sectionSubject = new SectionSubject();
        SectionSubjectId sectionSubjectId = new SectionSubjectId();
        sectionSubjectId.setSchoolId(subjectDto.getSchoolId());
        sectionSubjectId.setSubjectId(subjectDto.getSubjectId());
        sectionSubjectId.setStandardId(subjectDto.getStandardId());
        sectionSubjectId.setSectionId(subjectDto.getSectionId());
        sectionSubjectId.setAcademicYear(subjectDto.getAcademicYear());
        sectionSubject.setId(sectionSubjectId);
        sectionSubject.setSubjectName(subjectDto.getSubjectName());
        sectionSubject.setStaffId(subjectDto.getSubjectStaffId());
        sectionSubject.setStaffName(subjectDto.getSubjectStaffName());
        sectionSubject.setPercentageCovered(subjectDto.getPercentCovered());
        sectionSubject.setSubjectDefaultMarks(subjectDto.getSubjectDefaultMarks());
        sectionSubject.setCreatedBy(createdBy);
        sectionSubject.setCreatedDate(createdDate);
        sectionSubject.setUpdatedBy(updatedBy);
        sectionSubject.setUpdatedDate(updatedDate);
        sectionSubject.setActive(subjectDto.isActive());
        return sectionSubject;
    }

    /**
     * Same merge-or-create shape as toStudent, but the role is supplied by the caller. The merge
     * also covers staffId, position, designation and subjectId, using the rule that a null value
     * in the request keeps the stored one.
     */
    public static SchoolUser toStaff(StaffDto staffDto, final SchoolUser originalUser, final String loggedInUser, final String role) {
        if (originalUser != null) {
            SchoolUser staff = new SchoolUser();
            staff.setUserId(originalUser.getUserId());
            staff.setUsername(originalUser.getUsername());
            //remaining fields take the requested value, falling back to the original one.
            staff.setStaffId(ObjectUtils.firstNonNull(staffDto.getStaffId(), originalUser.getStaffId()));
            staff.setFirstName(ObjectUtils.firstNonNull(staffDto.getFirstName(), originalUser.getFirstName()));
            staff.setLastName(ObjectUtils.firstNonNull(staffDto.getLastName(), originalUser.getLastName()));
            staff.setMiddleName(ObjectUtils.firstNonNull(staffDto.getMiddleName(), originalUser.getMiddleName()));
            staff.setEmail(ObjectUtils.firstNonNull(staffDto.getEmail(), originalUser.getEmail()));
            // Here ObjectUtils.firstNonNull decides, so the encrypted value replaces the stored
            // password whenever it is non-null, even if blank. The stored password is kept only
            // when encryptPassword returns null.
            staff.setPassword(ObjectUtils.firstNonNull(CommonUtils.encryptPassword(staffDto.getPassword()), originalUser.getPassword()));
            staff.setRole(role);
            staff.setScopes(List.of());
            // Active flag, school and creation audit come only from the stored user. The updated
            // time is set to now and the updated-by field to loggedInUser on every call.
            staff.setActive(originalUser.isActive());
            staff.setSchoolId(originalUser.getSchoolId());
            staff.setCreatedDt(originalUser.getCreatedDt());
            staff.setCreatedBy(originalUser.getCreatedBy());
            staff.setUpdatedDt(LocalDateTime.now());
            staff.setUpdatedBy(loggedInUser);
            staff.setPosition(ObjectUtils.firstNonNull(staffDto.getPosition(), originalUser.getPosition()));
            staff.setDesignation(ObjectUtils.firstNonNull(staffDto.getDesignation(), originalUser.getDesignation()));
            staff.setMobile(ObjectUtils.firstNonNull(staffDto.getMobile(), originalUser.getMobile()));
            staff.setGender(ObjectUtils.firstNonNull(staffDto.getGender(), originalUser.getGender()));
            staff.setDateOfBirth(staffDto.getDateOfBirth() != null ? CommonUtils.getDateFromString(staffDto.getDateOfBirth()) : originalUser.getDateOfBirth());
            // The ternary follows the same null-means-keep rule as firstNonNull: a null subjectId
            // in the request leaves the stored subject in place.
            staff.setSubjectId(staffDto.getSubjectId() != null ? staffDto.getSubjectId() : originalUser.getSubjectId());
            // Same three-way profile image rule as for students: an empty string clears it, null
            // keeps the stored image, and any other value replaces it.
            if ("".equals(staffDto.getProfileImage())) {
                staff.setProfileImage(null);
            } else {
                staff.setProfileImage(ObjectUtils.firstNonNull(staffDto.getProfileImage(), originalUser.getProfileImage()));
            }
            return staff;

        } else {
            // A new staff user is always created active, whatever the DTO says. toStudent, by
            // contrast, honours an explicit false from the request.
            SchoolUser staff = new SchoolUser();
            staff.setUserId(staffDto.getId());
            staff.setStaffId(staffDto.getStaffId());
            staff.setFirstName(staffDto.getFirstName());
            staff.setUsername(staffDto.getUsername());
            staff.setLastName(staffDto.getLastName());
            staff.setMiddleName(staffDto.getMiddleName());
            staff.setEmail(staffDto.getEmail());
            staff.setPassword(CommonUtils.encryptPassword(staffDto.getPassword()));
            staff.setRole(role);
            staff.setScopes(List.of());
            staff.setActive(true);
            staff.setSchoolId(staffDto.getSchoolId());
            staff.setDateOfBirth(CommonUtils.getDateFromString(staffDto.getDateOfBirth()));
            staff.setProfileImage(staffDto.getProfileImage());
            staff.setSubjectId(staffDto.getSubjectId());
            staff.setCreatedDt(LocalDateTime.now());
            staff.setCreatedBy(loggedInUser);
            staff.setUpdatedDt(LocalDateTime.now());
            staff.setUpdatedBy(loggedInUser);
            staff.setPosition(staffDto.getPosition());
            staff.setDesignation(staffDto.getDesignation());
            staff.setMobile(staffDto.getMobile());
            staff.setGender(staffDto.getGender());
            return staff;
        }
    }

    /**
     * Flat copy of the stored user into StaffDto. Password and role are not exposed, scopes are
     * set to an empty list, and the birth date and audit dates are formatted by
     * CommonUtils.getStringDate.
     */
    public static StaffDto toStaffDto(SchoolUser staff) {
        StaffDto staffDto = new StaffDto();
        staffDto.setId(staff.getUserId());
        staffDto.setStaffId(staff.getStaffId());
        staffDto.setUsername(staff.getUsername());
        staffDto.setFirstName(staff.getFirstName());
        staffDto.setPosition(staff.getPosition());
        staffDto.setDesignation(staff.getDesignation());
        staffDto.setMobile(staff.getMobile());
        staffDto.setGender(staff.getGender());
        staffDto.setMiddleName(staff.getMiddleName());
        staffDto.setLastName(staff.getLastName());
        staffDto.setEmail(staff.getEmail());
        staffDto.setActive(staff.isActive());
        staffDto.setSchoolId(staff.getSchoolId());
        staffDto.setProfileImage(staff.getProfileImage());
        staffDto.setSubjectId(staff.getSubjectId());
        staffDto.setDateOfBirth(CommonUtils.getStringDate(staff.getDateOfBirth()));
        staffDto.setScopes(List.of());
        staffDto.setCreatedDate(CommonUtils.getStringDate(staff.getCreatedDt()));
        staffDto.setCreatedBy(staff.getCreatedBy());
        staffDto.setUpdatedDate(CommonUtils.getStringDate(staff.getUpdatedDt()));
        staffDto.setUpdatedBy(staff.getUpdatedBy());
        return staffDto;
    }

    /**
     * The vibe id and the liking user come from the like's composite id. The liker's display name
     * and the time come from the row itself.
     */
    public static VibeLikeDto toVibeLikesDto(final VibeLikes vibeLike) {
        VibeLikeDto vibeLikeDto = new VibeLikeDto();
        vibeLikeDto.setVibeId(vibeLike.getId().getVibeId());
        vibeLikeDto.setLikedBy(vibeLike.getId().getLikedBy());
        vibeLikeDto.setLikedByName(vibeLike.getLikedByName());
        vibeLikeDto.setCreatedAt(CommonUtils.getStringDate(vibeLike.getCreatedDate()));
        return vibeLikeDto;
    }

    /**
     * One AddAssetDto carries both category and asset fields. Building a category reads only the
     * category id, the school and the category name.
     */
    public static AssetCategory toAssetCategory(AddAssetDto addAssetDto) {
        AssetCategory assetCategory = new AssetCategory();
        assetCategory.setId(addAssetDto.getCategoryId());
        assetCategory.setSchoolId(addAssetDto.getSchoolId());
        assetCategory.setCategoryName(addAssetDto.getCategoryName());
        return assetCategory;
    }

    /**
     * Fills only the category side of the shared DTO. Asset id, asset name and types stay unset.
     */
    public static AddAssetDto toAddAssetDto(AssetCategory assetCategory) {
        AddAssetDto addAssetDto = new AddAssetDto();
        addAssetDto.setSchoolId(assetCategory.getSchoolId());
        addAssetDto.setCategoryId(assetCategory.getId());
        addAssetDto.setCategoryName(assetCategory.getCategoryName());
        return addAssetDto;
    }

    /**
     * Builds the asset side, linked to its category through categoryId. The DTO's school id is not
     * read, since only the category link is stored on this entity.
     */
    public static AssetTypes toAssetTypes(AddAssetDto addAssetDto) {
        AssetTypes assetTypes = new AssetTypes();
        assetTypes.setId(addAssetDto.getAssetId());
        assetTypes.setCategoryId(addAssetDto.getCategoryId());
        assetTypes.setAssetName(addAssetDto.getAssetName());
        assetTypes.setAssetTypes(addAssetDto.getTypes());
        return assetTypes;
    }

    /**
     * Fills only the asset side plus categoryId. schoolId and categoryName stay unset, so a caller
     * needing them must read the category separately.
     */
    public static AddAssetDto toAddAssetDto(AssetTypes assetTypes) {
        AddAssetDto addAssetDto = new AddAssetDto();
        addAssetDto.setCategoryId(assetTypes.getCategoryId());
        addAssetDto.setAssetId(assetTypes.getId());
        addAssetDto.setAssetName(assetTypes.getAssetName());
        addAssetDto.setTypes(assetTypes.getAssetTypes());
        return addAssetDto;
    }

    /**
     * Builds the per-student fee header. The components map is stored as JSON text, and a
     * serialization failure propagates. The DTO's terms are not handled here; toFeeTerms builds
     * each term with the parent's id.
     */
    public static StudentFees toStudentFees(final AddFeesDto addFeesDto,
                                             final String createdBy, final LocalDateTime createdDate,
                                             final String updatedBy, final LocalDateTime updatedDate) throws JsonProcessingException {
        StudentFees studentFees = new StudentFees();
        studentFees.setId(addFeesDto.getId());
        studentFees.setStudentId(addFeesDto.getStudentId());
        studentFees.setAcademicFees(addFeesDto.getAcademicFees());
        studentFees.setSchoolId(addFeesDto.getSchoolId());
        studentFees.setAcademicYear(addFeesDto.getAcademicYear());
        studentFees.setCreatedBy(createdBy);
        studentFees.setCreatedDate(createdDate);
        studentFees.setUpdatedBy(updatedBy);
        studentFees.setUpdatedDate(updatedDate);
        studentFees.setComponents(CommonUtils.objectMapper.writeValueAsString(addFeesDto.getComponents()));
        return studentFees;
    }

    /**
     * studentFeesId is the caller-supplied id of the StudentFees row this term belongs to. The
     * DTO's amountToBePaid is stored as dueAmount, and the planned and paid dates are parsed as
     * date-times from strings.
     */
    public static FeeTerms toFeeTerms(final AddFeesDto.FeesTermsDto feeTermsDto, final long studentFeesId,
                                       final String createdBy, final LocalDateTime createdDate,
                                       final String updatedBy, final LocalDateTime updatedDate) {
        FeeTerms feeTerms = new FeeTerms();
        feeTerms.setId(feeTermsDto.getId());
        feeTerms.setStudentFeesId(studentFeesId);
        feeTerms.setTerm(feeTermsDto.getTerm());
        feeTerms.setDueAmount(feeTermsDto.getAmountToBePaid());
        feeTerms.setPlannedDate(CommonUtils.getDateTimeFromString(feeTermsDto.getPlannedDate()));
        feeTerms.setPaidAmount(feeTermsDto.getPaidAmount());
        feeTerms.setPaidVia(feeTermsDto.getPaidVia());
        feeTerms.setPaidDate(CommonUtils.getDateTimeFromString(feeTermsDto.getPaidDate()));
        feeTerms.setOpen(feeTermsDto.isOpen());
        feeTerms.setCreatedBy(createdBy);
        feeTerms.setCreatedDate(createdDate);
        feeTerms.setUpdatedBy(updatedBy);
        feeTerms.setUpdatedDate(updatedDate);
        return feeTerms;
    }

    /**
     * Reads the components JSON back as a map of string to string. The terms list is always set
     * empty here; the term rows are converted one at a time by toFeesTermsDto.
     */
    public static AddFeesDto toFeesDto(StudentFees studentFees) throws JsonProcessingException {
        AddFeesDto addFeesDto = new AddFeesDto();
        addFeesDto.setId(studentFees.getId());
        addFeesDto.setStudentId(studentFees.getStudentId());
        addFeesDto.setSchoolId(studentFees.getSchoolId());
        addFeesDto.setAcademicYear(studentFees.getAcademicYear());
        addFeesDto.setAcademicFees(studentFees.getAcademicFees());
        addFeesDto.setTerms(List.of());
        addFeesDto.setComponents(CommonUtils.objectMapper.
                readValue(studentFees.getComponents(), new TypeReference<HashMap<String, String>>() {
                }));
        addFeesDto.setCreatedBy(studentFees.getCreatedBy());
        addFeesDto.setCreatedDate(CommonUtils.getStringDate(studentFees.getCreatedDate()));
        addFeesDto.setUpdatedBy(studentFees.getUpdatedBy());
        addFeesDto.setUpdatedDate(CommonUtils.getStringDate(studentFees.getUpdatedDate()));
        return addFeesDto;
    }

    /**
     * Reverses toFeeTerms and also exposes the term's audit fields. The parent studentFeesId is
     * not copied into the DTO.
     */
    public static AddFeesDto.FeesTermsDto toFeesTermsDto(FeeTerms feeTerms) {
        AddFeesDto.FeesTermsDto feesTermsDto = new AddFeesDto.FeesTermsDto();
        feesTermsDto.setId(feeTerms.getId());
        feesTermsDto.setTerm(feeTerms.getTerm());
        feesTermsDto.setAmountToBePaid(feeTerms.getDueAmount());
        feesTermsDto.setPlannedDate(CommonUtils.getStringDate(feeTerms.getPlannedDate()));
        feesTermsDto.setPaidDate(CommonUtils.getStringDate(feeTerms.getPaidDate()));
        feesTermsDto.setPaidVia(feeTerms.getPaidVia());
        feesTermsDto.setPaidAmount(feeTerms.getPaidAmount());
        feesTermsDto.setOpen(feeTerms.isOpen());
        feesTermsDto.setCreatedBy(feeTerms.getCreatedBy());
        feesTermsDto.setCreatedDate(CommonUtils.getStringDate(feeTerms.getCreatedDate()));
        feesTermsDto.setUpdatedBy(feeTerms.getUpdatedBy());
        feesTermsDto.setUpdatedDate(CommonUtils.getStringDate(feeTerms.getUpdatedDate()));
        return feesTermsDto;
    }

    /**
     * Copies the post, its images and the like and comment values as given by the DTO, with the
     * audit values taken from the parameters.
     */
    public static Vibe toVibe(final VibeDto vibeDto,
                               final LocalDateTime createdDate, final String createdBy,
                               final LocalDateTime updatedDate, final String updatedBy) {
        Vibe vibe = new Vibe();
        vibe.setId(vibeDto.getId());
        vibe.setType(vibeDto.getType());
        vibe.setTitle(vibeDto.getTitle());
        vibe.setImages(vibeDto.getImages());
        vibe.setSchoolId(vibeDto.getSchoolId());
        vibe.setDescription(vibeDto.getDescription());
        vibe.setLikesEnabled(vibeDto.isLikesEnabled());
        vibe.setCommentsEnabled(vibeDto.isCommentsEnabled());
        vibe.setCreatedDate(createdDate);
        vibe.setUpdatedDate(updatedDate);
        vibe.setLikes(vibeDto.getLikes());
        vibe.setComments(vibeDto.getComments());
        vibe.setCreatedBy(createdBy);
        vibe.setUpdatedBy(updatedBy);
        return vibe;
    }

    /**
     * Reverses toVibe, formatting the two audit dates as strings.
     */
    public static VibeDto toVibeDto(final Vibe vibe) {
        VibeDto vibeDto = new VibeDto();
        vibeDto.setId(vibe.getId());
        vibeDto.setTitle(vibe.getTitle());
        vibeDto.setType(vibe.getType());
        vibeDto.setSchoolId(vibe.getSchoolId());
        vibeDto.setDescription(vibe.getDescription());
        vibeDto.setLikesEnabled(vibe.isLikesEnabled());
        vibeDto.setCommentsEnabled(vibe.isCommentsEnabled());
        vibeDto.setLikes(vibe.getLikes());
        vibeDto.setComments(vibe.getComments());
        vibeDto.setCreatedDate(CommonUtils.getStringDate(vibe.getCreatedDate()));
        vibeDto.setUpdatedDate(CommonUtils.getStringDate(vibe.getUpdatedDate()));
        vibeDto.setCreatedBy(vibe.getCreatedBy());
        vibeDto.setUpdatedBy(vibe.getUpdatedBy());
        vibeDto.setImages(vibe.getImages());
        return vibeDto;
    }

    /**
     * Unlike most builders here, the creation time comes from the DTO's createdDate string, parsed
     * by CommonUtils.getDateTimeFromString. No updated audit is set. parentCommentId is copied so
     * replies keep their link to the comment above.
     */
    public static VibeComments toVibeComments(final VibeCommentsDto vibeCommentsDto) {
        VibeComments vibeComments = new VibeComments();
        vibeComments.setVibeId(vibeCommentsDto.getVibeId());
        vibeComments.setId(vibeCommentsDto.getId());
        vibeComments.setDescription(vibeCommentsDto.getDescription());
        vibeComments.setParentCommentId(vibeCommentsDto.getParentCommentId());
        vibeComments.setCreatedDate(CommonUtils.getDateTimeFromString(vibeCommentsDto.getCreatedDate()));
        vibeComments.setAddedBy(vibeCommentsDto.getAddedBy());
        vibeComments.setAddedByName(vibeCommentsDto.getAddedByName());
        return vibeComments;
    }

    /**
     * Reverses toVibeComments, formatting the creation time as a string.
     */
    public static VibeCommentsDto toVibeCommentsDto(final VibeComments vibeComments) {
        VibeCommentsDto vibeCommentsDto = new VibeCommentsDto();
        vibeCommentsDto.setVibeId(vibeComments.getVibeId());
        vibeCommentsDto.setId(vibeComments.getId());
        vibeCommentsDto.setDescription(vibeComments.getDescription());
        vibeCommentsDto.setParentCommentId(vibeComments.getParentCommentId());
        vibeCommentsDto.setCreatedDate(CommonUtils.getStringDate(vibeComments.getCreatedDate()));
        vibeCommentsDto.setAddedBy(vibeComments.getAddedBy());
        vibeCommentsDto.setAddedByName(vibeComments.getAddedByName());
        return vibeCommentsDto;
    }

    /**
     * Expands a marks grid into one ExamResult per student and subject. It returns an empty list
     * when data is null or empty or subjectsMarks is null or empty. For example, two students each
     * with marks for subjects "12" and "15" give four rows sharing the same exam, school,
     * standard, section and year.
     */
    public static List<ExamResult> toExamResult(ExamResultDto examResultDto, String username) {
        if (CollectionUtils.isEmpty(examResultDto.getData()) || ObjectUtils.isEmpty(examResultDto.getSubjectsMarks())) {
            return List.of();
        }

        LocalDateTime examDate = CommonUtils.getDateTimeFromString(examResultDto.getExamDate());
        Long examId = examResultDto.getExamId();
        String examName = examResultDto.getExamName();
        Long schoolId = examResultDto.getSchoolId();
        long standardId = examResultDto.getStandardId();
        long sectionId = examResultDto.getSectionId();
        String academicYear = examResultDto.getAcademicYear();
        List<ExamResult> result = new ArrayList<>();
        // one result row per student and subject
        examResultDto.getData().forEach(examResultDtoObject -> {
            // Each data entry must hold "marks" as a map from subject id to marks text,
            // "studentId" as a number and "studentName" as a string; otherwise the casts throw
            // ClassCastException. Reading studentId through Number accepts either Integer or Long,
            // since Jackson may produce either for a JSON number.
            Map<String, Object> studentMarks = (Map<String, Object>) examResultDtoObject.get("marks");
            studentMarks.forEach((subjectId, marks) -> {
                ExamResult examResult = new ExamResult();
                ExamResultId examResultId = new ExamResultId();
                examResultId.setExamId(examId);
                examResultId.setStudentId(((Number)examResultDtoObject.get("studentId")).longValue());
                // Subject id keys must be numeric text, such as "12"; anything else makes
                // Long.valueOf throw NumberFormatException.
                examResultId.setSubjectId(Long.valueOf(subjectId));
                examResultId.setSchoolId(schoolId);
                examResultId.setStandardId(standardId);
                examResultId.setSectionId(sectionId);
                examResultId.setAcademicYear(academicYear);
                examResult.setId(examResultId);
                examResult.setStudentName((String) examResultDtoObject.get("studentName"));
                examResult.setMarks((String) marks);
                // subjectsMarks maps each subject id to a list with conductedFor at index 0 and
                // passMarks at index 1. For example, "12" mapped to ["100", "35"] puts 100 and 35
                // on every row for subject 12. Every subject in any student's marks must appear
                // there with at least two elements.
                examResult.setConductedFor(examResultDto.getSubjectsMarks().get(subjectId).get(0));
                examResult.setPassMarks(examResultDto.getSubjectsMarks().get(subjectId).get(1));
                examResult.setExamDate(examDate);
                examResult.setExamName(examName);
                examResult.setCreatedBy(username);
                examResult.setCreatedDate(LocalDateTime.now());
                examResult.setUpdatedBy(username);
                examResult.setUpdatedDate(LocalDateTime.now());
                result.add(examResult);
            });
        });
    return result;
    }

    /**
     * Parses the stored schedule text into a JSONArray. A parse failure is rethrown as an
     * unchecked RuntimeException, so this method declares no checked exception, unlike the other
     * JSON readers here.
     */
    public static TimeTableDto toTimetableDto(TimeTable timeTable) {
        TimeTableDto timeTableDto = new TimeTableDto();
        timeTableDto.setStandardId(timeTable.getId().getStandardId());
        timeTableDto.setSectionId(timeTable.getId().getSectionId());
        timeTableDto.setAcademicYear(timeTable.getId().getAcademicYear());
        timeTableDto.setSchoolId(timeTable.getId().getSchoolId());
        try {
            timeTableDto.setTimetable(CommonUtils.objectMapper.readValue(timeTable.getSchedule(), JSONArray.class));
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        return timeTableDto;
    }

    /**
     * The key is section, standard, academic year and school. The schedule is stored as
     * JSONArray.toJSONString, so the DTO's timetable must not be null.
     */
    public static TimeTable toTimetable(final TimeTableDto timetableDto, String addedBy, LocalDateTime addedDate,
                                         String updatedBy, LocalDateTime updatedDate) {
        TimeTable timeTable = new TimeTable();
        TimeTableId timeTableId = new TimeTableId();
        timeTableId.setSectionId(timetableDto.getSectionId());
        timeTableId.setStandardId(timetableDto.getStandardId());
        timeTableId.setAcademicYear(timetableDto.getAcademicYear());
        timeTableId.setSchoolId(timetableDto.getSchoolId());
        timeTable.setId(timeTableId);
        timeTable.setSchedule(timetableDto.getTimetable().toJSONString());
        timeTable.setCreatedDate(addedDate);
        timeTable.setUpdatedDate(updatedDate);
        timeTable.setCreatedBy(addedBy);
        timeTable.setUpdatedBy(updatedBy);
        return timeTable;

    }

    /**
     * Serializes any DTO into the info text, tagged with a category. id and schoolId come from the
     * parameters, and everything else the DTO holds stays inside the JSON.
     */
    public static <G> PublicModule toPublicModule(G dto, Long id, Long schoolId, String category) throws JsonProcessingException {
        PublicModule publicModule = new PublicModule();
        publicModule.setId(id);
        publicModule.setSchoolId(schoolId);
        publicModule.setCategory(category);
        publicModule.setInfo(CommonUtils.objectMapper.writeValueAsString(dto));
        return publicModule;
    }

    /**
     * Reads info into the requested subclass of CommonPublicModuleDto, then overwrites the id and
     * audit fields with the entity's own values. Whatever id or audit data the JSON happened to
     * contain is therefore replaced.
     */
    public static <T extends CommonPublicModuleDto> T toPublicModuleDto(final PublicModule publicModule, Class<T> typeReference) throws JsonProcessingException {
        T t = CommonUtils.objectMapper.readValue(publicModule.getInfo(), typeReference);
        t.setId(publicModule.getId());
        t.setAddedBy(publicModule.getAddedBy());
        t.setAddedDate(CommonUtils.getStringDate(publicModule.getAddedDate()));
        t.setUpdatedDate(CommonUtils.getStringDate(publicModule.getUpdatedDate()));
        t.setUpdatedBy(publicModule.getUpdatedBy());
        return t;
    }

    /**
     * The key is username, module name and academic year, so one user has a single configuration
     * per module and year. School, standard, section and active flag sit outside the key.
     */
    public static UserConfigurationDto toUserConfigDto(final UserConfiguration userConfig) {
        UserConfigurationDto userConfigurationDto = new UserConfigurationDto();
        userConfigurationDto.setSchoolId(userConfig.getSchoolId());
        userConfigurationDto.setUsername(userConfig.getId().getUsername());
        userConfigurationDto.setModuleName(userConfig.getId().getModuleName());
        userConfigurationDto.setAcademicYear(userConfig.getId().getAcademicYear());
        userConfigurationDto.setStandardId(userConfig.getStandardId());
        userConfigurationDto.setSectionId(userConfig.getSectionId());
        userConfigurationDto.setActive(userConfig.isActive());
        userConfigurationDto.setAddedDate(CommonUtils.getStringDate(userConfig.getAddedDate()));
        userConfigurationDto.setAddedBy(userConfig.getAddedBy());
        userConfigurationDto.setUpdatedDate(CommonUtils.getStringDate(userConfig.getUpdatedDate()));
        userConfigurationDto.setUpdatedBy(userConfig.getUpdatedBy());
        return userConfigurationDto;
    }

    /**
     * Reverses toUserConfigDto, rebuilding the three-part key from the DTO and taking the audit
     * values from the parameters.
     */
    public static UserConfiguration toUserConfig(final UserConfigurationDto userConfigurationDto,
                                                  LocalDateTime addedDate,
                                                  String addedBy, LocalDateTime updatedDate, String updatedBy) {
        UserConfiguration userConfiguration = new UserConfiguration();
        UserConfigurationId id = new UserConfigurationId();
        id.setUsername(userConfigurationDto.getUsername());
        id.setModuleName(userConfigurationDto.getModuleName());
        id.setAcademicYear(userConfigurationDto.getAcademicYear());
        userConfiguration.setId(id);
        userConfiguration.setSchoolId(userConfigurationDto.getSchoolId());
        userConfiguration.setStandardId(userConfigurationDto.getStandardId());
        userConfiguration.setSectionId(userConfigurationDto.getSectionId());
        userConfiguration.setActive(userConfigurationDto.isActive());
        userConfiguration.setAddedDate(addedDate);
        userConfiguration.setAddedBy(addedBy);
        userConfiguration.setUpdatedDate(updatedDate);
        userConfiguration.setUpdatedBy(updatedBy);
        return userConfiguration;
    }

    /**
     * Same three-part key as the user configuration. Here the row holds standard and section lists
     * rather than single ids, and both lists pass through unchanged.
     */
    public static AccessControlDto toAccessControlDto(final AccessControl accessControl) {
        AccessControlDto accessControlDto = new AccessControlDto();
        accessControlDto.setUsername(accessControl.getId().getUsername());
        accessControlDto.setSchoolId(accessControl.getSchoolId());
        accessControlDto.setModuleName(accessControl.getId().getModuleName());
        accessControlDto.setStandardList(accessControl.getStandardList());
        accessControlDto.setSectionList(accessControl.getSectionList());
        accessControlDto.setAcademicYear(accessControl.getId().getAcademicYear());
        accessControlDto.setActive(accessControl.isActive());
        accessControlDto.setAddedDate(CommonUtils.getStringDate(accessControl.getAddedDate()));
        accessControlDto.setAddedBy(accessControl.getAddedBy());
        accessControlDto.setUpdatedDate(CommonUtils.getStringDate(accessControl.getUpdatedDate()));
        accessControlDto.setUpdatedBy(accessControl.getUpdatedBy());
        return accessControlDto;

    }

    /**
     * Reverses toAccessControlDto. Because the key is username, module and year, saving a second
     * grant for the same three values addresses the same key.
     */
    public static AccessControl toAccessControl(final AccessControlDto accessControlDto,
                                                 LocalDateTime addedDate,
                                                 String addedBy, LocalDateTime updatedDate, String updatedBy) {
        AccessControl accessControl = new AccessControl();
        AccessControlId id = new AccessControlId();
        id.setUsername(accessControlDto.getUsername());
        id.setModuleName(accessControlDto.getModuleName());
        id.setAcademicYear(accessControlDto.getAcademicYear());
        accessControl.setId(id);
        accessControl.setSchoolId(accessControlDto.getSchoolId());
        accessControl.setStandardList(accessControlDto.getStandardList());
        accessControl.setSectionList(accessControlDto.getSectionList());
        accessControl.setActive(accessControlDto.isActive());
        accessControl.setAddedDate(addedDate);
        accessControl.setAddedBy(addedBy);
        accessControl.setUpdatedDate(updatedDate);
        accessControl.setUpdatedBy(updatedBy);
        return accessControl;
    }

    /**
     * An access request has its own id rather than a composite key. Status and notes are copied,
     * so the same type carries both the request and its outcome.
     */
    public static AccessRequestDto toAccessRequestDto(AccessRequest accessRequest) {
        AccessRequestDto accessRequestDto = new AccessRequestDto();
        accessRequestDto.setId(accessRequest.getId());
        accessRequestDto.setUsername(accessRequest.getUsername());
        accessRequestDto.setSchoolId(accessRequest.getSchoolId());
        accessRequestDto.setModuleName(accessRequest.getModuleName());
        accessRequestDto.setDescription(accessRequest.getDescription());
        accessRequestDto.setStandardList(accessRequest.getStandardList());
        accessRequestDto.setSectionList(accessRequest.getSectionList());
        accessRequestDto.setNotes(accessRequest.getNotes());
        accessRequestDto.setAcademicYear(accessRequest.getAcademicYear());
        accessRequestDto.setStatus(accessRequest.getStatus());
        accessRequestDto.setAddedDate(CommonUtils.getStringDate(accessRequest.getAddedDate()));
        accessRequestDto.setAddedBy(accessRequest.getAddedBy());
        accessRequestDto.setUpdatedDate(CommonUtils.getStringDate(accessRequest.getUpdatedDate()));
        accessRequestDto.setUpdatedBy(accessRequest.getUpdatedBy());
        return accessRequestDto;
    }

    /**
     * Reverses toAccessRequestDto, with the audit values taken from the parameters rather than the
     * DTO.
     */
    public static AccessRequest toAccessRequest(final AccessRequestDto accessRequestDto,
                                                 LocalDateTime addedDate,
                                                 String addedBy, LocalDateTime updatedDate, String updatedBy) {
        AccessRequest accessRequest = new AccessRequest();
        accessRequest.setId(accessRequestDto.getId());
        accessRequest.setSchoolId(accessRequestDto.getSchoolId());
        accessRequest.setUsername(accessRequestDto.getUsername());
        accessRequest.setModuleName(accessRequestDto.getModuleName());
        accessRequest.setDescription(accessRequestDto.getDescription());
        accessRequest.setStandardList(accessRequestDto.getStandardList());
        accessRequest.setSectionList(accessRequestDto.getSectionList());
        accessRequest.setAcademicYear(accessRequestDto.getAcademicYear());
        accessRequest.setStatus(accessRequestDto.getStatus());
        accessRequest.setNotes(accessRequestDto.getNotes());
        accessRequest.setAddedDate(addedDate);
        accessRequest.setAddedBy(addedBy);
        accessRequest.setUpdatedDate(updatedDate);
        accessRequest.setUpdatedBy(updatedBy);
        return accessRequest;
    }

    /**
     * The event date is formatted as a string. Holiday and event are two separate flags, so one
     * calendar entry can carry either flag, both or neither.
     */
    public static SchoolCalendarDto toSchoolCalendarDto(final SchoolCalendar schoolCalendar) {
        SchoolCalendarDto schoolCalendarDto = new SchoolCalendarDto();
        schoolCalendarDto.setId(schoolCalendar.getId());
        schoolCalendarDto.setSchoolId(schoolCalendar.getSchoolId());
        schoolCalendarDto.setEventDate(CommonUtils.getStringDate(schoolCalendar.getEventDate()));
        schoolCalendarDto.setHoliday(schoolCalendar.isHoliday());
        schoolCalendarDto.setEvent(schoolCalendar.isEvent());
        schoolCalendarDto.setEventName(schoolCalendar.getEventName());
        schoolCalendarDto.setDayslot(schoolCalendar.getDayslot());
        schoolCalendarDto.setActiveFlag(schoolCalendar.isActiveFlag());
        schoolCalendarDto.setAddedDate(CommonUtils.getStringDate(schoolCalendar.getAddedDate()));
        schoolCalendarDto.setUpdatedDate(CommonUtils.getStringDate(schoolCalendar.getUpdatedDate()));
        schoolCalendarDto.setAddedBy(schoolCalendar.getAddedBy());
        schoolCalendarDto.setUpdatedBy(schoolCalendar.getUpdatedBy());
        return schoolCalendarDto;
    }

    /**
     * The event date is parsed with CommonUtils.getDateFromString, a date rather than a date-time,
     * unlike the exam and homework times. Audit parameters come in the order addedDate,
     * updatedDate, addedBy, updatedBy.
     */
    public static SchoolCalendar toSchoolCalendar(final SchoolCalendarDto schoolCalendarDto,
                                                   final LocalDateTime addedDate, final LocalDateTime updatedDate,
                                                   final String addedBy, final String updatedBy) {
        SchoolCalendar schoolCalendar = new SchoolCalendar();
        schoolCalendar.setId(schoolCalendarDto.getId());
        schoolCalendar.setSchoolId(schoolCalendarDto.getSchoolId());
        schoolCalendar.setEventDate(CommonUtils.getDateFromString(schoolCalendarDto.getEventDate()));
        schoolCalendar.setHoliday(schoolCalendarDto.isHoliday());
        schoolCalendar.setEvent(schoolCalendarDto.isEvent());
        schoolCalendar.setEventName(schoolCalendarDto.getEventName());
        schoolCalendar.setDayslot(schoolCalendarDto.getDayslot());
        schoolCalendar.setActiveFlag(schoolCalendarDto.isActiveFlag());
        schoolCalendar.setAddedDate(addedDate);
        schoolCalendar.setUpdatedDate(updatedDate);
        schoolCalendar.setAddedBy(addedBy);
        schoolCalendar.setUpdatedBy(updatedBy);
        return schoolCalendar;
    }

    /**
     * The key is school plus date, so saving a holiday for a day that already has one replaces it.
     * The date is expected as yyyy-MM-dd.
     */
    public static Holiday mapDtoToHoliday(final HolidayDto holidayDto) {
        Holiday holiday = new Holiday();
        HolidayId holidayId = new HolidayId();
        holidayId.setSchoolId(holidayDto.getSchoolId());
        holidayId.setHolidayDate(CommonUtils.getDateFromString(holidayDto.getHolidayDate()));
        holiday.setHolidayId(holidayId);
        holiday.setHolidayName(holidayDto.getHolidayName());
        holiday.setFulldayHoliday(holidayDto.isFulldayHoliday());
        holiday.setMorningHoliday(holidayDto.isMorningHoliday());
        holiday.setAfternoonHoliday(holidayDto.isAfternoonHoliday());
        return holiday;
    }

    /**
     * Reverses mapDtoToHoliday, splitting the composite id back into school and a formatted date
     * string, alongside the full-day, morning and afternoon flags.
     */
    public static HolidayDto mapHolidayToDto(final Holiday holiday) {
        HolidayDto holidayDto = new HolidayDto();
        holidayDto.setSchoolId(holiday.getHolidayId().getSchoolId());
        holidayDto.setHolidayDate(CommonUtils.getStringDate(holiday.getHolidayId().getHolidayDate()));
        holidayDto.setHolidayName(holiday.getHolidayName());
        holidayDto.setFulldayHoliday(holiday.isFulldayHoliday());
        holidayDto.setMorningHoliday(holiday.isMorningHoliday());
        holidayDto.setAfternoonHoliday(holiday.isAfternoonHoliday());
        return holidayDto;
    }

    /**
     * Folds rows from toExamResult back into the grid. It returns null for a null or empty list,
     * whereas toExamResult returns an empty list. Exam, school, date, standard, section and year
     * are read from the first row, so every row is expected to share them.
     */
    public static ExamResultDto toExamResultDto(List<ExamResult> examResults) {
        if (CollectionUtils.isEmpty(examResults)) {
            return null;
        }
        ExamResultDto examResultDto = new ExamResultDto();
        examResultDto.setExamId(examResults.get(0).getId().getExamId());
        examResultDto.setExamName(examResults.get(0).getExamName());
        examResultDto.setSchoolId(examResults.get(0).getId().getSchoolId());
        examResultDto.setExamDate(CommonUtils.getStringDate(examResults.get(0).getExamDate()));
        examResultDto.setStandardId(examResults.get(0).getId().getStandardId());
        examResultDto.setSectionId(examResults.get(0).getId().getSectionId());
        Map<String, List<String>> subjectsMarksMap = new HashMap<>();
        examResults.forEach(examResult -> {
            String subjectId = String.valueOf(examResult.getId().getSubjectId());
            // putIfAbsent keeps the first row's conductedFor and passMarks for each subject, and
            // later rows for that subject do not change them. This rebuilds the two-element lists
            // that toExamResult reads at indexes 0 and 1.
            subjectsMarksMap.putIfAbsent(subjectId, List.of(examResult.getConductedFor(), examResult.getPassMarks()));
        });
        examResultDto.setSubjectsMarks(subjectsMarksMap);
        examResultDto.setAcademicYear(examResults.get(0).getId().getAcademicYear());
        List<Map<String, Object>> finalResultObject = new ArrayList<>();
        // groupingBy collects into a HashMap, so the order of the student entries in data follows
        // that map's iteration, not the order of the input rows.
        var groupedByStudentId = examResults.stream().collect(Collectors.groupingBy(examResult -> examResult.getId().getStudentId()));
        groupedByStudentId.forEach((studentId, examResultsByStudentId) -> {
            // Map.of rejects null values, so studentName must be set. Collectors.toMap throws
            // IllegalStateException if a student has two rows for one subject. For example, rows
            // (4, "12", "80"), (4, "15", "65") and (9, "12", "90") give student 4 the marks
            // {"12":"80","15":"65"} and student 9 the marks {"12":"90"}.
            finalResultObject.add(Map.of("studentId",studentId ,"studentName", examResultsByStudentId.get(0).getStudentName(),
                    "marks", examResultsByStudentId.stream().collect(Collectors.toMap(key -> String.valueOf(key.getId().getSubjectId()), value -> value.getMarks()))));
        });
        examResultDto.setData(finalResultObject);
        return examResultDto;
    }

    /**
     * Groups documents by owner and returns one DocumentListDto per group, or an empty list for
     * null or empty input. For example, two standard documents for school 5, standard 2 and the
     * same year, plus one school document for school 5, give two groups holding two and one
     * documents.
     */
    public static List<DocumentListDto> toDocumentListDto(final List<SchoolDocument> schoolDocuments) {
        if (CollectionUtils.isEmpty(schoolDocuments)) {
            return List.of();
        }
        List<DocumentListDto> result = new ArrayList<>();
        final Map<List<String>, List<SchoolDocument>> uniqueCategories = new HashMap<>();
        schoolDocuments.forEach(schoolDocument -> {
            // The key always starts with the category and the school id. Standard keys add the
            // standard id, academic year and standard name, and personal keys add the user id.
            // List.of rejects nulls, so a standard document needs its year and standard name set.
            List<String> uniqueDocKey = "SCHOOL_DOCUMENTS".equals(schoolDocument.getCategory()) ?
                    List.of(schoolDocument.getCategory(), String.valueOf(schoolDocument.getSchoolId())) :
                    "STANDARD_DOCUMENTS".equals(schoolDocument.getCategory()) ?
                            List.of(schoolDocument.getCategory(), String.valueOf(schoolDocument.getSchoolId()),
                                    String.valueOf(schoolDocument.getStandardId()),
                                    schoolDocument.getAcademicYear(),
                                    schoolDocument.getStandard()) :
                            "PERSONAL_DOCUMENTS".equals(schoolDocument.getCategory()) ?
                                    List.of(schoolDocument.getCategory(), String.valueOf(schoolDocument.getSchoolId()),
                                            String.valueOf(schoolDocument.getUserId())) : List.of();
            // getOrDefault followed by put stores the list on first sight of a key, so later
            // documents with an equal key join that same list.
            List<SchoolDocument> uniqueDocValues = uniqueCategories.getOrDefault(uniqueDocKey, new ArrayList<>());
            uniqueDocValues.add(schoolDocument);
            uniqueCategories.put(uniqueDocKey, uniqueDocValues);
        });
        // Element 0 is read as the category, so every input document must carry one of the three
        // categories. Any other category gets an empty key, and reading element 0 of it throws.
        // The numeric parts come back through Long.valueOf, so an id stored as the text "null"
        // would throw NumberFormatException.
        uniqueCategories.forEach((uniqueCategory, categoryDocuments) -> {
            final DocumentListDto listDto = new DocumentListDto();
            listDto.setCategory(uniqueCategory.get(0));
            listDto.setSchoolId(Long.valueOf(uniqueCategory.get(1)));
            if (uniqueCategory.get(0).equals("STANDARD_DOCUMENTS")) {
                listDto.setAcademicYear(uniqueCategory.get(3));
                listDto.setStandardId(Long.valueOf(uniqueCategory.get(2)));
                listDto.setStandard(uniqueCategory.get(4));
            }
            if (uniqueCategory.get(0).equals("PERSONAL_DOCUMENTS")) {
                listDto.setUserId(Long.valueOf(uniqueCategory.get(2)));
            }
            // Each document is reduced to title, id, type and src, with src carrying the entity's
            // documentId.
            listDto.setDocuments(categoryDocuments.stream().map(document -> {
                final DocumentDto documentDto = new DocumentDto();
                documentDto.setDocTitle(document.getDocTitle());
                documentDto.setId(document.getId());
                documentDto.setSrc(document.getDocumentId());
                documentDto.setType(document.getType());
                return documentDto;
            }).toList());
            result.add(listDto);
        });
        return result;
    }

    /**
     * Inverse of the grouping: the category is chosen by which group fields are set. Academic year
     * and standard id both present give STANDARD_DOCUMENTS, even if a user id is also set.
     * Otherwise a user id gives PERSONAL_DOCUMENTS, and neither gives SCHOOL_DOCUMENTS. All group
     * fields are copied whichever category wins.
     */
    public static SchoolDocument toDocument(final DocumentDto dto, final DocumentListDto categoryDtos) {
        final SchoolDocument document = new SchoolDocument();
        document.setDocumentId(dto.getSrc());
        document.setDocTitle(dto.getDocTitle());
        document.setId(dto.getId());
        document.setType(dto.getType());
        document.setCategory(ObjectUtils.allNotNull(categoryDtos.getAcademicYear(), categoryDtos.getStandardId()) ? "STANDARD_DOCUMENTS" :
                ObjectUtils.isNotEmpty(categoryDtos.getUserId()) ? "PERSONAL_DOCUMENTS" : "SCHOOL_DOCUMENTS");
        document.setStandard(categoryDtos.getStandard());
        document.setAcademicYear(categoryDtos.getAcademicYear());
        document.setStandardId(categoryDtos.getStandardId());
        document.setUserId(categoryDtos.getUserId());
        document.setSchoolId(categoryDtos.getSchoolId());
        return document;
    }

    /**
     * sectionStudent may be null, which leaves section, standard and registration number unset.
     * The registration number here is the section roll number, not the user's own one.
     */
    public static UserDto toUserDto(final SchoolUser student, final SectionStudent sectionStudent) {
        // Besides the section fields, this overload also carries staffId and subjectId from the
        // user row, so one UserDto type serves both students and staff.
        final UserDto studentDto = new UserDto();
        studentDto.setId(student.getUserId());
        studentDto.setFirstName(student.getFirstName());
        studentDto.setLastName(student.getLastName());
        studentDto.setMiddleName(student.getMiddleName());
        studentDto.setMobile(student.getMobile());
        studentDto.setGender(student.getGender());
        studentDto.setStaffId(student.getStaffId());
        studentDto.setSchoolId(student.getSchoolId());
        studentDto.setSubjectId(student.getSubjectId());
        if (sectionStudent != null) {
            studentDto.setSectionId(sectionStudent.getSectionId());
            studentDto.setStandardId(sectionStudent.getStandardId());
            studentDto.setRegistrationNumber(sectionStudent.getRollNo());
        }
        studentDto.setDateOfBirth(CommonUtils.getStringDate(student.getDateOfBirth()));
        studentDto.setParentName(student.getParentName());
        studentDto.setUsername(student.getUsername());
        studentDto.setEmail(student.getEmail());
        studentDto.setActive(student.isActive());
        return studentDto;
    }

    /**
     * Staff overload: adds position and designation, and reads the registration number from the
     * user row itself, since no section link is involved.
     */
    public static UserDto toUserDto(final SchoolUser staff) {
        final UserDto staffDto = new UserDto();
        staffDto.setId(staff.getUserId());
        staffDto.setFirstName(staff.getFirstName());
        staffDto.setLastName(staff.getLastName());
        staffDto.setMiddleName(staff.getMiddleName());
        staffDto.setPosition(staff.getPosition());
        staffDto.setDesignation(staff.getDesignation());
        staffDto.setMobile(staff.getMobile());
        staffDto.setGender(staff.getGender());
        staffDto.setStaffId(staff.getStaffId());
        staffDto.setSchoolId(staff.getSchoolId());
        staffDto.setSubjectId(staff.getSubjectId());
        staffDto.setRegistrationNumber(staff.getRegistrationNumber());
        staffDto.setDateOfBirth(CommonUtils.getStringDate(staff.getDateOfBirth()));
        staffDto.setUsername(staff.getUsername());
        staffDto.setEmail(staff.getEmail());
        staffDto.setActive(staff.isActive());
        return staffDto;
    }

    /**
     * The components map is written as JSON text, and a serialization failure propagates. The term
     * rows are not built here.
     */
    public static StandardFees toStandardFees(StandardFeesDto standardFeesDto, String createdBy, LocalDateTime createdDt,
                                               String updatedBy, LocalDateTime updatedDt) throws JsonProcessingException {
        StandardFees standardFees = new StandardFees();
        standardFees.setId(standardFeesDto.getId());
        standardFees.setSchoolId(standardFeesDto.getSchoolId());
        standardFees.setAcademicYear(standardFeesDto.getAcademicYear());
        standardFees.setStandardId(standardFeesDto.getStandardId());
        standardFees.setSectionId(standardFeesDto.getSectionId());
        standardFees.setComponents(CommonUtils.objectMapper.writeValueAsString(standardFeesDto.getComponents()));
        standardFees.setAcademicFees(standardFeesDto.getAcademicFees());
        standardFees.setCreatedBy(createdBy);
        standardFees.setCreatedDate(createdDt);
        standardFees.setUpdatedBy(updatedBy);
        standardFees.setUpdatedDate(updatedDt);
        return standardFees;
    }

    /**
     * Components are parsed back as a map of string to string. Terms are mapped only when the list
     * is non-null and non-empty; otherwise feesTerms is left unset. The term DTOs carry no audit
     * fields.
     */
    public static StandardFeesDto toStandardFeesDto(StandardFees standardFees, List<StandardFeesTerm> standardFeesTerms) throws JsonProcessingException {
        StandardFeesDto standardFeesDto = new StandardFeesDto();
        standardFeesDto.setId(standardFees.getId());
        standardFeesDto.setSchoolId(standardFees.getSchoolId());
        standardFeesDto.setStandardId(standardFees.getStandardId());
        standardFeesDto.setSectionId(standardFees.getSectionId());
        standardFeesDto.setAcademicYear(standardFees.getAcademicYear());
        standardFeesDto.setComponents(CommonUtils.objectMapper
                .readValue(standardFees.getComponents(), new TypeReference<HashMap<String,String>>() {
                }));
        standardFeesDto.setAcademicFees(standardFees.getAcademicFees());
        if (CollectionUtils.isNotEmpty(standardFeesTerms)) {
            standardFeesDto.setFeesTerms(standardFeesTerms.stream().map(standardFeesTerm -> {
                        final var standardFeesTermDto = new StandardFeesDto.FeesTermsDto();
                        standardFeesTermDto.setId(standardFeesTerm.getId());
                        standardFeesTermDto.setTerm(standardFeesTerm.getTerm());
                        standardFeesTermDto.setAmountToBePaid(standardFeesTerm.getDueAmount());
                        standardFeesTermDto.setPlannedDate(CommonUtils.getStringDate(standardFeesTerm.getPlannedDate()));
                        standardFeesTermDto.setPaidDate(CommonUtils.getStringDate(standardFeesTerm.getPaidDate()));
                        standardFeesTermDto.setPaidVia(standardFeesTerm.getPaidVia());
                        standardFeesTermDto.setPaidAmount(standardFeesTerm.getPaidAmount());
                        standardFeesTermDto.setOpen(standardFeesTerm.isOpen());
                        return standardFeesTermDto;
                    }
            ).toList());
        }
        return standardFeesDto;

    }

    /**
     * Builds one search hit: name becomes the title, cat the module and className the description,
     * so the result screen can show where the hit belongs.
     */
    public static GlobalSearchResultDto toGlobalSearchResultDto(Long id,
                                                                 String name, String cat,
                                                                 String className, Long standardId,
                                                                 Long sectionId) {
        final var resultDto = new GlobalSearchResultDto();
        resultDto.setId(id);
        resultDto.setTitle(name);
        resultDto.setModule(cat);
        resultDto.setDescription(className);
        resultDto.setStandardId(standardId);
        resultDto.setSectionId(sectionId);
        return resultDto;

    }

    /**
     * On a serialization failure, only the "message" entry of the data map is stored, as plain
     * text. That entry is cast to String, so a message of another type throws ClassCastException,
     * and a missing message stores null.
     */
    public static Notification toNotification(NotificationDto notificationDto) {
        final Notification notification = new Notification();
        notification.setId(notificationDto.getId());
        notification.setUserId(notificationDto.getUserId());
        try {
            notification.setData(CommonUtils.objectMapper.writeValueAsString(notificationDto.getData()));
        } catch (JsonProcessingException e) {
            notification.setData((String)notificationDto.getData().get("message"));
        }
        notification.setRead(notificationDto.isRead());
        return notification;
    }

    /**
     * Stored text that parses as a JSON object becomes the data map. Text that does not parse,
     * such as a plain message stored by toNotification's fallback, is wrapped as a single "data"
     * entry. For example, the plain text Fees due comes back as {"data": "Fees due"}.
     */
    public static NotificationDto toNotificationDto(Notification notification) {
        final var notificationDto = new NotificationDto();
        notificationDto.setId(notification.getId());
        try {
            notificationDto.setData(CommonUtils.objectMapper.readValue(notification.getData(), new TypeReference<HashMap<String, Object>>() {
            }));
        } catch (JsonMappingException e){
            notificationDto.setData(Map.of("data", notification.getData()));
        } catch (JsonProcessingException e) {
            notificationDto.setData(Map.of("data", notification.getData()));
        }
        notificationDto.setRead(notification.isRead());
        notificationDto.setUserId(notification.getUserId());
        return notificationDto;
    }
}
