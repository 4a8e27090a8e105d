/*
 * Manages a school's students, meaning users with role "student": creating, updating, listing,
 * searching, paging and deleting them, and pairing each one with its section enrolment for one
 * academic year. Most read methods follow the same pattern: fetch the students, collect their ids,
 * load the matching SectionStudent rows in one repository call, and key those rows by student id.
 * Each student then maps to a DTO with its enrolment, or with null when it has none. When no year
 * is supplied, SchoolService's active academic year for the school is used. Write and delete paths
 * read the acting user from the Spring Security context, whose principal must be an AuthDto.
 */
package com.mivonia.school.service;

import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.GlobalSearchResultDto;
import com.mivonia.school.dto.StudentDto;
import com.mivonia.school.dto.UserDto;
import com.mivonia.school.exception.InvalidRequestException;
import com.mivonia.school.exception.ResourceNotFoundException;
import com.mivonia.school.persistence.SchoolUser;
import com.mivonia.school.persistence.SectionStudent;
import com.mivonia.school.repository.AcademicYearRepository;
import com.mivonia.school.repository.SchoolUserRepository;
import com.mivonia.school.repository.SectionStudentRepository;
import com.mivonia.school.utils.AuthorizationUtils;
import com.mivonia.school.utils.Mapper;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class StudentService {

    private SchoolUserRepository schoolUserRepository;
    private SchoolService schoolService;
    private SectionStudentRepository sectionStudentRepo;
    private AcademicYearRepository academicYearRepository;
    private SchoolUserService schoolUserService;
    /**
     * The constructor also receives and assigns this field, and findUsersDynamic is the only
     * method that uses it, to build Criteria queries.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * Generates a username from the three names and the school id, forces the student active, and
     * saves it with the caller's username handed to the mapper. It then maps the saved entity
     * together with any enrolment found in the school's active year, or with null.
     */
    public StudentDto addNewStudent(StudentDto dto) {
        // The cast throws ClassCastException if the authentication principal is anything other
        // than an AuthDto.
        String username = ((AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername();
        dto.setUsername(schoolUserService.generateUsername(dto.getFirstName(), dto.getMiddleName(), dto.getLastName(), dto.getSchoolId()));
        dto.setActive(true);
        SchoolUser student = Mapper.toStudent(dto, null, username);
        student = schoolUserRepository.save(student);
        // The save has to happen first, because the enrolment lookup needs the persisted entity's
        // user id and school id.
        Optional<SectionStudent> sectionStudent = sectionStudentRepo.findByIdStudentIdAndIdAcademicYear(student.getUserId(), schoolService.getActiveAcademicYear(student.getSchoolId()).getId().getName());
        return Mapper.toStudentDto(student, sectionStudent.orElse(null));
    }

    /**
     * Passes the stored entity, the DTO and the caller's username to Mapper.toStudent, so the
     * mapper decides which stored values carry over. The DTO is always marked active before
     * mapping, whatever the caller sent.
     */
    public StudentDto updateStudent(StudentDto dto) {
        String username = ((AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername();
        dto.setActive(true);
        Optional<SchoolUser> optional = schoolUserRepository.findById(dto.getId());
        // An unknown id raises ResourceNotFoundException before anything is saved.
        if (optional.isEmpty()) {
            throw new ResourceNotFoundException("Cannot find the student of id: " + dto.getId());
        }
        dto.setId(optional.get().getUserId());
        SchoolUser student = schoolUserRepository.save(Mapper.toStudent(dto, optional.get(), username));
        Optional<SectionStudent> sectionStudent = sectionStudentRepo.findByIdStudentIdAndIdAcademicYear(student.getUserId(), schoolService.getActiveAcademicYear(student.getSchoolId()).getId().getName());
        return Mapper.toStudentDto(student, sectionStudent.orElse(null));
    }

    /**
     * Lists every student of the school in registration-number order, each with its active-year
     * enrolment. With includeInactive false, inactive students are filtered out after the
     * enrolment lookup, so their ids are still part of the IN query.
     */
    public List<StudentDto> getStudents(long schoolId, boolean includeInactive) {
        String academicYear = schoolService.getActiveAcademicYear(schoolId).getId().getName();
        List<SchoolUser> students = schoolUserRepository.findAllBySchoolIdAndRoleOrderByRegistrationNumber(schoolId, "student");
        List<Long> studentIds = students.stream().map(student -> student.getUserId()).toList();
        // Collectors.toUnmodifiableMap throws IllegalStateException when two rows share a student
        // id, so at most one SectionStudent per student and year is expected. Students missing
        // from the map are mapped with a null section.
        Map<Long, SectionStudent> sectionStudentMap = sectionStudentRepo.findAllByIdStudentIdInAndIdAcademicYear(studentIds, academicYear).stream().collect(Collectors.toUnmodifiableMap(sectionStudent -> sectionStudent.getId().getStudentId(), sectionStudent -> sectionStudent));
        return students.stream().filter(student -> includeInactive || student.isActive()).map(student -> {
            return Mapper.toStudentDto(student, sectionStudentMap.get(student.getUserId()));
        }).toList();
    }

    /**
     * Single-student form that uses the caller's academic year rather than the active one, reusing
     * the list lookup with a one-element id list.
     */
    public StudentDto getStudent(SchoolUser schoolUser, String academicYear) {
        Map<Long, SectionStudent> sectionStudentMap = sectionStudentRepo.findAllByIdStudentIdInAndIdAcademicYear(List.of(schoolUser.getUserId()), academicYear).stream().collect(Collectors.toUnmodifiableMap(sectionStudent -> sectionStudent.getId().getStudentId(), sectionStudent -> sectionStudent));
        return Mapper.toStudentDto(schoolUser, sectionStudentMap.get(schoolUser.getUserId()));
    }

    /**
     * Returns UserDto rather than StudentDto, and a null academicYear falls back to the active
     * one. The class-section filter applies only when both standardId and sectionId are given; for
     * example, standardId 3 with sectionId null lists every student of the school.
     */
    public List<UserDto> getStudentUsers(long schoolId, boolean includeInactive, Long standardId, Long sectionId, String academicYear) {
        if (academicYear == null) {
            academicYear = schoolService.getActiveAcademicYear(schoolId).getId().getName();
        }
        if (standardId != null && sectionId != null) {
            List<SchoolUser> students = schoolUserRepository.getStudents(schoolId, academicYear, sectionId, standardId, "student");
            List<Long> studentIds = students.stream().map(student -> student.getUserId()).toList();
            Map<Long, SectionStudent> sectionStudentMap = sectionStudentRepo.findAllByIdStudentIdInAndIdAcademicYear(studentIds, academicYear).stream().collect(Collectors.toUnmodifiableMap(sectionStudent -> sectionStudent.getId().getStudentId(), sectionStudent -> sectionStudent));
            return students.stream().filter(student -> includeInactive || student.isActive()).map(student -> {
                return Mapper.toUserDto(student, sectionStudentMap.get(student.getUserId()));
            }).toList();
        }

        // Fallback path, identical to getStudents(long, boolean) except for the chosen year and
        // the UserDto mapping.
        List<SchoolUser> students = schoolUserRepository.findAllBySchoolIdAndRoleOrderByRegistrationNumber(schoolId, "student");
        List<Long> studentIds = students.stream().map(student -> student.getUserId()).toList();
        Map<Long, SectionStudent> sectionStudentMap = sectionStudentRepo.findAllByIdStudentIdInAndIdAcademicYear(studentIds, academicYear).stream().collect(Collectors.toUnmodifiableMap(sectionStudent -> sectionStudent.getId().getStudentId(), sectionStudent -> sectionStudent));
        return students.stream().filter(student -> includeInactive || student.isActive()).map(student -> {
            return Mapper.toUserDto(student, sectionStudentMap.get(student.getUserId()));
        }).toList();
    }

    /**
     * Matching is delegated to searchUsers, and the active flag is not checked here. Each hit is
     * tagged STUDENT and carries the standard and section ids of its active-year enrolment, both
     * null when it has none.
     */
    public List<GlobalSearchResultDto> searchStudent(Long schoolId, String keyword) {
        List<SchoolUser> students = schoolUserRepository.searchUsers(schoolId, "student", keyword);
        List<Long> studentIds = students.stream().map(student -> student.getUserId()).toList();
        String academicYear = schoolService.getActiveAcademicYear(schoolId).getId().getName();
        Map<Long, SectionStudent> sectionStudentMap = sectionStudentRepo.findAllByIdStudentIdInAndIdAcademicYear(studentIds, academicYear).stream().collect(Collectors.toUnmodifiableMap(sectionStudent -> sectionStudent.getId().getStudentId(), sectionStudent -> sectionStudent));
        return students.stream().map(student -> {
            return Mapper.toGlobalSearchResultDto(student.getUserId(), student.getFullName(), "STUDENT", null, sectionStudentMap.get(student.getUserId()) != null ? sectionStudentMap.get(student.getUserId()).getStandardId() : null, sectionStudentMap.get(student.getUserId()) != null ? sectionStudentMap.get(student.getUserId()).getSectionId() : null);
        }).toList();
    }

    /**
     * Always passes the active year. When that year's name has text it forces the section join in
     * findUsersDynamic, which leaves out students with no enrolment row for that year.
     */
    public Page<StudentDto> getStudents(long schoolId, Long standardId, Long sectionId, String keyword, boolean inactive, Pageable pageable) {
        String academicYear = schoolService.getActiveAcademicYear(schoolId).getId().getName();
        return findUsersDynamic(schoolId, "student", keyword, standardId, sectionId, academicYear, inactive, pageable);
    }

    /**
     * True when the repository finds a user in this school with the given registration number.
     */
    public boolean checkRegisterId(long schoolId, String registrationNumber) {
        return schoolUserRepository.findBySchoolIdAndRegistrationNumber(schoolId, registrationNumber).isPresent();
    }

    /**
     * Builds a Criteria query from whichever filters are present and runs it twice: once for the
     * requested page of SchoolUser rows, and once for a total count under equivalent predicates,
     * which PageImpl uses to work out the page count. SectionStudent becomes a second root, a
     * cross join narrowed by an equality predicate, only when a standard, section or non-blank
     * year is given.
     */
    public Page<StudentDto> findUsersDynamic(Long schoolId, String role, String keyword, Long standardId, Long sectionId, String academicYear, boolean inactive, Pageable pageable) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<SchoolUser> cq = cb.createQuery(SchoolUser.class);
        Root<SchoolUser> root = cq.from(SchoolUser.class);
        boolean needSectionJoin = standardId != null || sectionId != null
                || StringUtils.hasText(academicYear);
        Root<?> ssRoot = null;
        if (needSectionJoin) {
            ssRoot = cq.from(SectionStudent.class);
        }
        List<Predicate> predicates = new ArrayList<>();
        if (schoolId != null) {
            predicates.add(cb.equal(root.get("schoolId"), schoolId));
        }
        if (StringUtils.hasText(role)) {
            predicates.add(cb.equal(root.get("role"), role));
        }
        // Matches the keyword case-insensitively as a substring of the first, middle or last name;
        // for example, "Ann" becomes %ann% and matches a first name of Joanna. A null name column
        // gives a null LIKE result, so only the other names can match that user.
        if (StringUtils.hasText(keyword)) {
            String like = "%" + keyword.toLowerCase() + "%";
            Predicate fname = cb.like(cb.lower(root.get("firstName")), like);
            Predicate mname = cb.like(cb.lower(root.get("middleName")), like);
            Predicate lname = cb.like(cb.lower(root.get("lastName")), like);
            predicates.add(cb.or(fname, mname, lname));
        }
        // When true, only inactive users are returned; when false, no active filter is added at
        // all, so active and inactive users both appear.
        if (inactive) {
            Predicate inactiveFilter = cb.equal(root.get("active"), false);
            predicates.add(inactiveFilter);
        }
        if (needSectionJoin) {
            // This equality links each SectionStudent row to its user, which turns the second root
            // into an inner join.
            predicates.add(cb.equal(ssRoot.get("id").get("studentId"), root.get("id")));
            if (standardId != null) {
                predicates.add(cb.equal(ssRoot.get("standardId"), standardId));
            }
            if (sectionId != null) {
                predicates.add(cb.equal(ssRoot.get("sectionId"), sectionId));
            }
            if (StringUtils.hasText(academicYear)) {
                predicates.add(cb.equal(ssRoot.get("id").get("academicYear"), academicYear));
            }
        }
        // DISTINCT is turned on together with the join, so a student with several matching
        // enrolment rows appears only once on the page.
        cq.select(root).distinct(needSectionJoin);
        cq.where(predicates.toArray(new Predicate[0]));
        // Sort properties are resolved directly on SchoolUser, so a sort name that is not a
        // SchoolUser attribute fails when the path is built. Unsorted pages come back in database
        // order.
        if (pageable.getSort().isSorted()) {
            List<Order> orders = new ArrayList<>();
            pageable.getSort().forEach(order -> {
                Path<?> path = root.get(order.getProperty());
                orders.add(order.isAscending()
                        ? cb.asc(path)
                        : cb.desc(path));
            });
            cq.orderBy(orders);
        }
        TypedQuery<SchoolUser> typedQuery = em.createQuery(cq);
        int pageNumber = pageable.getPageNumber();
        int pageSize = pageable.getPageSize();
        // The offset is page number times page size; page 2 with size 20 skips 40 rows. The
        // product is an int.
        typedQuery.setFirstResult(pageNumber * pageSize);
        typedQuery.setMaxResults(pageSize);
        List<SchoolUser> students = typedQuery.getResultList();
        List<Long> studentIds = students.stream().map(student -> student.getUserId()).toList();
        // Enrolments are fetched only for the ids on this page, so each call looks up at most
        // pageSize students.
        Map<Long, SectionStudent> sectionStudentMap = sectionStudentRepo.findAllByIdStudentIdInAndIdAcademicYear(studentIds, academicYear).stream().collect(Collectors.toUnmodifiableMap(sectionStudent -> sectionStudent.getId().getStudentId(), sectionStudent -> sectionStudent));
        List<StudentDto> content
                = students.stream().map(student -> Mapper.toStudentDto(student, sectionStudentMap.get(student.getUserId()))).toList();
        // The count query builds its own roots, because Criteria roots belong to the query that
        // created them. Its filters have to stay in step with the page query's, or the total will
        // not match the content.
        CriteriaQuery<Long> countCq = cb.createQuery(Long.class);
        Root<SchoolUser> countRoot = countCq.from(SchoolUser.class);
        Root<?> countSsRoot = null;
        List<Predicate> countPreds = new ArrayList<>();
        if (schoolId != null) {
            countPreds.add(cb.equal(countRoot.get("schoolId"), schoolId));
        }
        if (StringUtils.hasText(role)) {
            countPreds.add(cb.equal(countRoot.get("role"), role));
        }
        if (StringUtils.hasText(keyword)) {
            String like = "%" + keyword.toLowerCase() + "%";
            Predicate fname = cb.like(cb.lower(countRoot.get("firstName")), like);
            Predicate mname = cb.like(cb.lower(countRoot.get("middleName")), like);
            Predicate lname = cb.like(cb.lower(countRoot.get("lastName")), like);
            countPreds.add(cb.or(fname, mname, lname));
        }
        if (inactive) {
            countPreds.add(cb.equal(countRoot.get("active"), false));
        }
        if (needSectionJoin) {
            countSsRoot = countCq.from(SectionStudent.class);
            countPreds.add(cb.equal(countSsRoot.get("id").get("studentId"), countRoot.get("id")));
            if (standardId != null) {
                countPreds.add(cb.equal(countSsRoot.get("standardId"), standardId));
            }
            if (sectionId != null) {
                countPreds.add(cb.equal(countSsRoot.get("sectionId"), sectionId));
            }
            if (StringUtils.hasText(academicYear)) {
                countPreds.add(cb.equal(countSsRoot.get("id").get("academicYear"), academicYear));
            }
            // countDistinct mirrors the distinct select above, so a student joined to several
            // enrolment rows is counted once.
            countCq.select(cb.countDistinct(countRoot));
        } else {
            countCq.select(cb.count(countRoot));
        }
        countCq.where(countPreds.toArray(new Predicate[0]));
        Long total = em.createQuery(countCq).getSingleResult();
        return new PageImpl<>(content, pageable, total);
    }

    /**
     * Any SectionStudent row for the student, in any year, blocks hard deletion. Soft deletion is
     * allowed in both outcomes.
     */
    public Map<String, Boolean> checkDeleteAction(long studentId, Long schoolId) {
        if (sectionStudentRepo.findFirstByIdStudentId(studentId).isPresent()) {
            return Map.of("canBeHardDeleted", false, "canBeSoftDeleted", true);
        } else {
            return Map.of("canBeHardDeleted", true, "canBeSoftDeleted", true);
        }
    }

    /**
     * Runs AuthorizationUtils.checkStudentWrite against the student's own school when the id is
     * found. A soft delete records the caller's username through the repository; a hard delete
     * first consults checkDeleteAction.
     */
    public void deleteStudent(long studentId, boolean hardDelete) {
        AuthDto user = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        schoolUserRepository.findById(studentId)
                .ifPresent(student -> AuthorizationUtils.checkStudentWrite(user, student.getSchoolId(), studentId));
        if (!hardDelete) {
            schoolUserRepository.softDelete(studentId, user.getUsername());
            return;
        } else {
            Boolean canBeHardDeleted = checkDeleteAction(studentId, user.getSchoolId()).get("canBeHardDeleted");
            // Both maps returned by checkDeleteAction contain this key, so the unboxed value is
            // never null.
            if (canBeHardDeleted) {
                schoolUserRepository.deleteById(studentId);
            } else {
                // Thrown when the student has at least one enrolment row, in which case only a
                // soft delete is accepted.
                throw new InvalidRequestException("The student with the id: " + studentId + " cannot be hard deleted");
            }
        }
    }

    /**
     * Spring injects every collaborator here; the fields are not final but this is the only place
     * they are assigned.
     */
    public StudentService(final SchoolUserRepository schoolUserRepository, final SchoolService schoolService,
            final SectionStudentRepository sectionStudentRepo, final AcademicYearRepository academicYearRepository,
            final SchoolUserService schoolUserService, final EntityManager em) {
        this.schoolUserRepository = schoolUserRepository;
        this.schoolService = schoolService;
        this.sectionStudentRepo = sectionStudentRepo;
        this.academicYearRepository = academicYearRepository;
        this.schoolUserService = schoolUserService;
        this.em = em;
    }

}
