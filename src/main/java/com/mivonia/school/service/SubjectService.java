/*
 * Manages school subjects and how they are assigned to class sections for each academic year. It
 * creates a subject with its SectionSubject link, removes links, lists subjects for a school or a
 * section, searches by keyword, and decides from exam data whether a link may be hard deleted. A
 * blank academic year falls back to the school's active one from SchoolService.
 */
package com.mivonia.school.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.mivonia.school.dto.GlobalSearchResultDto;
import com.mivonia.school.dto.SubjectDto;
import com.mivonia.school.persistence.Exam;
import com.mivonia.school.persistence.SectionSubject;
import com.mivonia.school.persistence.Subject;
import com.mivonia.school.persistence.embedded.SectionSubjectId;
import com.mivonia.school.repository.ExamRepository;
import com.mivonia.school.repository.SectionSubjectRepository;
import com.mivonia.school.repository.SubjectRepository;
import com.mivonia.school.utils.CommonUtils;
import com.mivonia.school.utils.Mapper;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class SubjectService {

    private SectionSubjectRepository sectionSubjectRepo;
    private SchoolService schoolService;
    private SubjectRepository subjectRepository;
    private ExamRepository examRepository;

    /**
     * A blank year is replaced by the active one before mapping. Without a subjectId, a new
     * Subject is saved first so the link carries its generated id; otherwise only the
     * SectionSubject is saved. Creator and updater are both set to the username and the current
     * time.
     */
    public SubjectDto addSubject(SubjectDto dto, String username) {
        if (StringUtils.isBlank(dto.getAcademicYear())) {
            String academicYear = schoolService.getActiveAcademicYear(dto.getSchoolId()).getId().getName();
            dto.setAcademicYear(academicYear);
        }
        if (dto.getSubjectId() == null) {
            Subject subject = Mapper.toSubject(dto, username, LocalDateTime.now());
            subject = subjectRepository.save(subject);
            dto.setSubjectId(subject.getSubjectId());
        }
        SectionSubject sectionSubject = Mapper.toSectionSubject(dto, username, LocalDateTime.now(), username, LocalDateTime.now());
        sectionSubject = sectionSubjectRepo.save(sectionSubject);
        return Mapper.toSubjectDto(sectionSubject);
    }

    /**
     * Deletes the link by its full composite key, but only when both the section and standard ids
     * are present; otherwise the call does nothing. Subject rows are never removed here.
     */
    public void deleteSubject(long schoolId, Long sectionId, Long standardId, Long subjectId, String academicYear) {
        if (ObjectUtils.allNotNull(sectionId, standardId)) {
            SectionSubjectId id = new SectionSubjectId();
            id.setSchoolId(schoolId);
            id.setSubjectId(subjectId);
            id.setStandardId(standardId);
            id.setSectionId(sectionId);
            id.setAcademicYear(academicYear);
            sectionSubjectRepo.deleteById(id);
        }
    }

    /**
     * With neither section nor standard given, lists every subject of the school. Otherwise it
     * lists the section's links in the active year, and if only one id is given the other is
     * passed as null.
     */
    public List<SubjectDto> getSubjectsOfSection(long schoolId, Long sectionId, Long standardId) {
        if (ObjectUtils.allNull(sectionId, standardId)) {
            return subjectRepository.findAllBySchoolId(schoolId).stream().map(Mapper::toSubjectDto).toList();
        }
        String academicYear = schoolService.getActiveAcademicYear(schoolId).getId().getName();
        List<SectionSubject> subjects = sectionSubjectRepo.findAllByIdSchoolIdAndIdSectionIdAndIdStandardIdAndIdAcademicYear(schoolId, sectionId, standardId, academicYear);
        return subjects.stream().map(Mapper::toSubjectDto).toList();
    }

    /**
     * Case-insensitive name substring search; each hit is tagged CLASS_SUBJECTS and carries no
     * class ids.
     */
    public List<GlobalSearchResultDto> searchSubjects(Long schoolId, String keyword) {
        return subjectRepository.findAllBySchoolIdAndSubjectContainingIgnoreCase(schoolId, keyword).stream().map(subject -> {
            return Mapper.toGlobalSearchResultDto(subject.getSubjectId(), subject.getSubject(), "CLASS_SUBJECTS", null, null, null);
        }).toList();
    }

    /**
     * Scans every exam of the school, and for each exam listing this subject, parses
     * linkedClassSections JSON into a list of string maps and compares the ids as strings; for
     * example, {"standardId":"3","sectionId":"7"} matches the arguments "3" and "7". A parse
     * failure propagates as JsonProcessingException.
     */
    public Map<String, Boolean> checkDeleteAction(Long subjectId, long schoolId, String standardId, String sectionId) throws JsonProcessingException {
        // a subject used by an exam linked to this class section cannot be hard deleted
        List<Exam> exams = examRepository.findAllBySchoolId(schoolId);
        for (Exam exam : exams) {
            if (CollectionUtils.isNotEmpty(exam.getExamSubjects()) && exam.getExamSubjects().stream().anyMatch(subject -> subjectId.equals(subject.getSubjectId()))) {
                List<Map<String, String>> linkedClassSections = CommonUtils.objectMapper.readValue(exam.getLinkedClassSections(), new TypeReference<List<Map<String, String>>>() {
                });
                if (CollectionUtils.isNotEmpty(linkedClassSections) && linkedClassSections.stream().anyMatch(linkedClassSection -> standardId.equals(linkedClassSection.get("standardId")) && sectionId.equals(linkedClassSection.get("sectionId")))) {
                    return Map.of("canBeHardDeleted", false, "canBeSoftDeleted", true);
                }
            }
        }
        // Reached only when no exam of the school links this subject to the given standard and
        // section.
        return Map.of("canBeHardDeleted", true, "canBeSoftDeleted", true);
    }

    /**
     * Spring injects all four collaborators here, and this is the only place the fields are
     * assigned.
     */
    public SubjectService(final SectionSubjectRepository sectionSubjectRepo, final SchoolService schoolService,
            final SubjectRepository subjectRepository, final ExamRepository examRepository) {
        this.sectionSubjectRepo = sectionSubjectRepo;
        this.schoolService = schoolService;
        this.subjectRepository = subjectRepository;
        this.examRepository = examRepository;
    }
}
