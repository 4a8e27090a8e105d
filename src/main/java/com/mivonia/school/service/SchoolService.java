/*
 * Handles school onboarding and upkeep. createSchool saves the school, tries to provision a
 * file-manager space for it, creates its admin user and links the admin's id back to the school.
 * Academic years are kept per school, and setActiveAcademicYear keeps a single active year by
 * flipping the flag on every year of the school. Other methods edit non-blank school fields,
 * report the latest update time per data area, return the logo, and lazily create the space when
 * one is missing.
 */
package com.mivonia.school.service;

import com.mivonia.school.dto.SchoolDto;
import com.mivonia.school.dto.SchoolLatestUpdatedDto;
import com.mivonia.school.exception.ResourceNotFoundException;
import com.mivonia.school.persistence.AcademicYear;
import com.mivonia.school.persistence.Exam;
import com.mivonia.school.persistence.ExamResult;
import com.mivonia.school.persistence.School;
import com.mivonia.school.persistence.SchoolImage;
import com.mivonia.school.persistence.SchoolUser;
import com.mivonia.school.persistence.StudentFees;
import com.mivonia.school.persistence.TimeTable;
import com.mivonia.school.persistence.embedded.AcademicYearId;
import com.mivonia.school.repository.AcademicYearRepository;
import com.mivonia.school.repository.ExamRepository;
import com.mivonia.school.repository.ExamResultsRepository;
import com.mivonia.school.repository.SchoolRepository;
import com.mivonia.school.repository.SchoolUserRepository;
import com.mivonia.school.repository.StudentFeesRepository;
import com.mivonia.school.repository.TimeTableRepository;
import com.mivonia.school.service.impl.FileManagerService;
import com.mivonia.school.utils.CommonUtils;
import com.mivonia.school.utils.Mapper;

import jakarta.transaction.Transactional;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class SchoolService {

    private SchoolRepository schoolRepository;
    private AcademicYearRepository academicYearRepo;
    private SchoolUserService schoolUserService;
    private SchoolUserRepository schoolUserRepo;
    private TimeTableRepository timeTableRepo;
    private StudentFeesRepository studentFeesRepo;
    private ExamResultsRepository examResultsRepo;
    private ExamRepository examRepo;
    private FileManagerService fileManagerService;
    private static Logger logger = LoggerFactory.getLogger(SchoolService.class);

    /**
     * The whole setup runs in one transaction, so a failure saving the admin also rolls back the
     * school.
     */
    @Transactional
    public SchoolDto createSchool(SchoolDto dto, String username) {
        // Save new school
        School school = Mapper.toSchool(dto, username, LocalDateTime.now(),
                username, LocalDateTime.now(), null);
        // Space creation failures are swallowed and give null, so a school can be saved without a
        // space id. getOrCreateSchoolSpace retries later.
        school.setSchoolSpaceId(createSchoolSpace(dto.getSchoolName(), dto.getEmail()));
        school = schoolRepository.save(school);

        // Build admin details and associate with school
        SchoolUser schoolUser = new SchoolUser();
        // The username is built from the admin's names and the freshly generated school id, so the
        // school must be saved first.
        schoolUser.setUsername(schoolUserService.generateUsername(dto.getAdminFirstName(), dto.getAdminMiddleName(),
                dto.getAdminLastName(), school.getId()));
        schoolUser.setFirstName(dto.getAdminFirstName());
        schoolUser.setLastName(dto.getAdminLastName());
        schoolUser.setMiddleName(dto.getAdminMiddleName());
        schoolUser.setEmail(dto.getEmail());
        schoolUser.setPassword(CommonUtils.encryptPassword(dto.getPassword()));
        schoolUser.setRole("admin");
        // The admin starts with an empty scope list and the role string "admin".
        schoolUser.setScopes(List.of());
        schoolUser.setActive(true);
        schoolUser.setSchoolId(school.getId());
        schoolUser.setCreatedDt(LocalDateTime.now());
        schoolUser.setCreatedBy(username);
        schoolUser.setUpdatedDt(LocalDateTime.now());
        schoolUser.setUpdatedBy(username);
        schoolUser = schoolUserRepo.save(schoolUser);
        // Set on the entity returned by save inside the transaction. The response is built from
        // that same instance.
        school.setAdminId(schoolUser.getUserId());
        return Mapper.toSchoolDto(school, dto.getAcademicYear());
    }

    public List<SchoolDto> getAllSchools() {
        return schoolRepository.findAll().stream().map(school -> {
            List<AcademicYear> activeYears = academicYearRepo.findAllByIdSchoolIdAndActive(school.getId(), true);
            // An academic year name is shown only when exactly one year is active. With zero or
            // several active years the name is null.
            return Mapper.toSchoolDto(school, activeYears.size() == 1 ? activeYears.get(0).getId().getName() : null);
        }).toList();
    }

    @Transactional
    public AcademicYear createEducationYear(AcademicYear academicYear) {
        AcademicYear savedEduYear = academicYearRepo.save(academicYear);
        // Saving an active year deactivates every other year of the same school. An inactive year
        // is saved without touching the others.
        if (savedEduYear.isActive()) {
            setActiveAcademicYear(Map.of("schoolId", academicYear.getId().getSchoolId(), "id", academicYear.getId().getName()));
        }
        return savedEduYear;
    }

    /**
     * Blank or null DTO fields leave the stored values unchanged, so callers send only what they
     * want to change.
     */
    public SchoolDto editSchool(SchoolDto dto, String username) {
        // Update only the non blank values
        School school = schoolRepository.findById(dto.getId())
                .orElseThrow(() -> new ResourceNotFoundException("School with id: " + dto.getId() + " is not found"));

        if (StringUtils.isNotBlank(dto.getSchoolName())) {
            school.setSchoolName(dto.getSchoolName());
        }
        if (StringUtils.isNotBlank(dto.getSchoolLocation())) {
            school.setSchoolLocation(dto.getSchoolLocation());
        }
        if (StringUtils.isNotBlank(dto.getAdminFirstName())) {
            school.setAdminFirstName(dto.getAdminFirstName());
        }
        if (StringUtils.isNotBlank(dto.getAdminMiddleName())) {
            school.setAdminMiddleName(dto.getAdminMiddleName());
        }
        if (StringUtils.isNotBlank(dto.getAdminLastName())) {
            school.setAdminLastName(dto.getAdminLastName());
        }
        if (StringUtils.isNotBlank(dto.getMobileNumber())) {
            school.setMobileNo(dto.getMobileNumber());
        }
        if (StringUtils.isNotBlank(dto.getEmail())) {
            school.setEmail(dto.getEmail());
        }
        if (StringUtils.isNotBlank(dto.getAdditionalInfo())) {
            school.setAdditionalInfo(dto.getAdditionalInfo());
        }
        school.setUpdatedBy(username);
        school.setUpdatedDate(LocalDateTime.now());
        school = schoolRepository.save(school);

        // A blank logo leaves the current image alone. When the school has no image holder yet,
        // one is created before the image string is set.
        if (StringUtils.isNotBlank(dto.getSchoolLogo())) {
            if (school.getSchoolLogo() == null) {
                school.setSchoolLogo(new SchoolImage());
            }
            school.getSchoolLogo().setImage(dto.getSchoolLogo());
        }

        if (StringUtils.isNotBlank(dto.getAcademicYear())) {
            // Save the academic year and make it the only active one
            AcademicYearId id = new AcademicYearId();
            id.setName(dto.getAcademicYear());
            id.setSchoolId(dto.getId());
            AcademicYear academicYear = new AcademicYear();
            academicYear.setId(id);
            academicYear.setActive(true);
            academicYearRepo.save(academicYear);
            setActiveAcademicYear(Map.of("schoolId", dto.getId(), "id", dto.getAcademicYear()));
        }

        // The returned academic year echoes the request value, which may be blank, not what is
        // stored.
        return Mapper.toSchoolDto(school, dto.getAcademicYear());
    }

    /**
     * Expects the key "schoolId" holding any Number and the key "id" holding the year name. Each
     * year of the school becomes active only if its name equals id. For example, with years "A"
     * and "B" and id "B", A becomes inactive and B active. An id matching no year leaves them all
     * inactive.
     */
    public void setActiveAcademicYear(Map map) {
        Long schoolId = ((Number) map.get("schoolId")).longValue();
        String id = (String) map.get("id");
        List<AcademicYear> academicYears = academicYearRepo.findAllByIdSchoolId(schoolId);
        academicYears.forEach(academicYear -> {
            academicYear.setActive(academicYear.getId().getName().equals(id));
        });
        academicYearRepo.saveAll(academicYears);
    }

    public AcademicYear getActiveAcademicYear(long schoolId) {
        List<AcademicYear> academicYear = academicYearRepo.findAllByIdSchoolIdAndActive(schoolId, true
        );
        // Exactly one active year is required. Both zero and more than one active year raise
        // ResourceNotFoundException.
        if (CollectionUtils.isNotEmpty(academicYear) && academicYear.size() == 1) {
            return academicYear.get(0);
        }

        throw new ResourceNotFoundException("The current academic year is not found for the school " +
                "id: " + schoolId + ". Pls update school data with current academic year and try again");

    }

    /**
     * Builds a map from data area to the formatted update time of its most recent record for the
     * school. An area with no records maps to null.
     */
    public SchoolLatestUpdatedDto getLastUpdateDates(Long schoolId) {
        SchoolLatestUpdatedDto dto = new SchoolLatestUpdatedDto();
        dto.setSchoolId(schoolId);
        dto.setLastUpdated(new HashMap<>());

        // Students and staff are both school users, told apart by the role string, and each takes
        // its newest row by updated time.
        Optional<SchoolUser> student = schoolUserRepo.findTopBySchoolIdAndRoleOrderByUpdatedDtDesc(schoolId,
                "student");
        dto.getLastUpdated().put("STUDENT", student.isEmpty() ? null :
                CommonUtils.getStringDate(student.get().getUpdatedDt()));

        Optional<SchoolUser> staff = schoolUserRepo.findTopBySchoolIdAndRoleOrderByUpdatedDtDesc(schoolId,
                "staff");
        dto.getLastUpdated().put("STAFF", staff.isEmpty() ? null :
                CommonUtils.getStringDate(staff.get().getUpdatedDt()));

        Optional<TimeTable> timeTable = timeTableRepo.findTopByIdSchoolIdOrderByUpdatedDateDesc(schoolId);
        dto.getLastUpdated().put("TIME_TABLE", timeTable.isEmpty() ? null :
                CommonUtils.getStringDate(timeTable.get().getUpdatedDate()));

        Optional<StudentFees> studentFees = studentFeesRepo.findTopBySchoolIdOrderByUpdatedDateDesc(schoolId);
        dto.getLastUpdated().put("STUDENT_FEES", studentFees.isEmpty() ? null :
                CommonUtils.getStringDate(studentFees.get().getUpdatedDate()));


        Optional<ExamResult> examResult = examResultsRepo.findTopByIdSchoolIdOrderByUpdatedDateDesc(schoolId);
        dto.getLastUpdated().put("PROGRESS_CARD", examResult.isEmpty() ? null :
                CommonUtils.getStringDate(examResult.get().getUpdatedDate()));

        Optional<Exam> exam = examRepo.findTopBySchoolIdOrderByUpdatedDateDesc(schoolId);
        dto.getLastUpdated().put("EXAM", exam.isEmpty() ? null :
                CommonUtils.getStringDate(exam.get().getUpdatedDate()));

        return dto;
    }

    public String getSchoolLogo(Long schoolId) {
        School school = schoolRepository.findById(schoolId)
                .orElseThrow(() -> new ResourceNotFoundException("School with id: " + schoolId + " is not found"));

        return school.getSchoolLogo() == null ? null : school.getSchoolLogo().getImage();
    }

    /**
     * Any failure is logged and turned into null, so callers must cope with a school that has no
     * space id.
     */
    public String createSchoolSpace(String schoolName, String adminEmail) {
        try {
            return fileManagerService.createSchoolSpace(schoolName, adminEmail);
        } catch (Exception e) {
            logger.error("Exception occurred while creating school space. Exception: {}", e.getMessage(), e);
        }
        return null;
    }

    public String getOrCreateSchoolSpace(long schoolId) {
        try {
            // A missing school makes get() throw. That exception is caught below and gives null,
            // the same as a failed space creation.
            School school = schoolRepository.findById(schoolId).get();
            // A space is created only when none is recorded. If creation returns null, null is
            // saved and returned, and the next call tries again.
            if (StringUtils.isBlank(school.getSchoolSpaceId())) {
                school.setSchoolSpaceId(createSchoolSpace(school.getSchoolName(), school.getEmail()));
                schoolRepository.save(school);
            }
            return school.getSchoolSpaceId();
        } catch (Exception e) {
            logger.error("Exception occurred while getting or creating school space. Exception: {}", e.getMessage(), e);
            return null;
        }
    }
}
