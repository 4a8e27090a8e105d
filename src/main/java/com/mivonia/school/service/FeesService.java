/*
 * Keeps each student's fee record for an academic year, with its payment terms, and class-wide fee
 * templates that are copied onto every student of a standard and section. Each public method first
 * takes the AuthDto principal from the Spring Security context and passes it to an
 * AuthorizationUtils check before any repository call. A StudentFees row and its FeeTerms are
 * linked only by studentFeesId, so the fee row is saved first and its generated id is then set on
 * each term. Adding or changing terms also builds NotificationDto entries for the student and
 * stores them through NotificationService.
 */
package com.mivonia.school.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.mivonia.school.dto.AddFeesDto;
import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.NotificationDto;
import com.mivonia.school.dto.StandardFeesDto;
import com.mivonia.school.exception.InvalidRequestException;
import com.mivonia.school.exception.ResourceNotFoundException;
import com.mivonia.school.persistence.FeeTerms;
import com.mivonia.school.persistence.SectionStudent;
import com.mivonia.school.persistence.StandardFees;
import com.mivonia.school.persistence.StandardFeesTerm;
import com.mivonia.school.persistence.StudentFees;
import com.mivonia.school.repository.FeeTermsRepository;
import com.mivonia.school.repository.SchoolUserRepository;
import com.mivonia.school.repository.SectionStudentRepository;
import com.mivonia.school.repository.StandardFeesRepository;
import com.mivonia.school.repository.StandardFeesTermRepository;
import com.mivonia.school.repository.StudentFeesRepository;
import com.mivonia.school.utils.AuthorizationUtils;
import com.mivonia.school.utils.CommonUtils;
import com.mivonia.school.utils.Mapper;

import jakarta.transaction.Transactional;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class FeesService {

    private StudentFeesRepository studentFeesRepo;

    private FeeTermsRepository feeTermsRepo;

    private final SchoolUserRepository schoolUserRepo;

    private SectionStudentRepository sectionStudentRepo;

    private final StandardFeesRepository standardFeesRepository;

    private StandardFeesTermRepository standardFeesTermRepository;

    private final NotificationService notificationService;

    /**
     * Creates or updates one student's fee record and its terms in a single transaction, then
     * returns the record read back through getStudentFees, so the result also holds terms that
     * were not in this request. isUpdate only chooses the notificationType of payment notices.
     */
    @Transactional
    public AddFeesDto addFees(AddFeesDto dto, String username, boolean isUpdate) throws Exception {
        AuthDto user = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        AuthorizationUtils.checkFeesWrite(user, dto.getSchoolId());
        // checkStudentFeesSchool throws only when a stored record with this id belongs to another
        // school; if no row has the id, nothing is thrown and the save below goes ahead.
        if (dto.getId() != null) {
            checkStudentFeesSchool(dto.getId(), dto.getSchoolId());
        }

        //add student fees first
        Optional<StudentFees> original = dto.getId() == null ? Optional.empty() : studentFeesRepo.findById(dto.getId());
        // On update the creator and creation time come from the stored row so they are kept; for a
        // new record, or an id with no row, they fall back to the caller and now.
        StudentFees studentFees = Mapper.toStudentFees(dto, original.map(StudentFees::getCreatedBy).orElse(username),
                original.map(StudentFees::getCreatedDate).orElse(LocalDateTime.now()), username, LocalDateTime.now());
        List<NotificationDto> notifications = new ArrayList<>();
        // One timestamp string is shared by every notification built in this call, so they all
        // carry the same createdAt.
        String currentTime = CommonUtils.getStringDate(LocalDateTime.now());

        // The record must be saved before the terms are mapped, because new terms need its
        // generated id as their studentFeesId.
        studentFees = studentFeesRepo.save(studentFees);
        long id= studentFees.getId();

        if(CollectionUtils.isNotEmpty(dto.getTerms())) {
            //add terms
            List<FeeTerms> terms =  dto.getTerms().stream().map(termDto -> {

                // A term with no id is new: it gets a due-date reminder and fresh creation audit
                // fields.
                if(termDto.getId()==null) {
                    LocalDateTime plannedDate = CommonUtils.getDateTimeFromString(termDto.getPlannedDate());
                    String suffix = CommonUtils.getDaySuffix(plannedDate.getDayOfMonth());
                    // The suffix is quoted as a literal between day and month, so with a suffix
                    // such as "rd" a planned date of 3 March formats as "3rd Mar" in an English
                    // locale.
                    String dueDate = plannedDate.format(DateTimeFormatter.ofPattern("d'" + suffix + "' MMM"));
                    NotificationDto notificationDto = new NotificationDto();
                    // This reminder carries only message, studentFeesId and createdAt, while the
                    // payment notice below also sets notificationModule and notificationType.
                    notificationDto.setData(Map.of(
                            "message", "Your term: "+termDto.getTerm()+" fee is due on "+dueDate,
                            "studentFeesId", id,
                            "createdAt",currentTime
                    ));
                    notificationDto.setRead(false);
                    // The recipient is the studentId from the request DTO.
                    notificationDto.setUserId(dto.getStudentId());
                    notifications.add(notificationDto);
                    return Mapper.toFeeTerms(termDto,id,username, LocalDateTime.now(),username,LocalDateTime.now());
                } else {
                    // An existing term must belong to this fee record; a term id that exists but
                    // hangs off another studentFeesId is treated as not found, and the exception
                    // rolls back the whole transaction, including the fee row saved above.
                    FeeTerms feeTerm= feeTermsRepo.findById(termDto.getId()).filter(term -> Objects.equals(term.getStudentFeesId(), id))
                            .orElseThrow(() -> new ResourceNotFoundException("Fee term with id: " + termDto.getId() + " is not found"));
                    // A payment notice goes out only when a stored open term arrives closed;
                    // resending an already closed term, or reopening one, sends nothing.
                    if (!termDto.isOpen() && feeTerm.isOpen()) {
                        NotificationDto notificationDto = new NotificationDto();
                        notificationDto.setData(Map.of(
                                "message", "Your payment of "+termDto.getPaidAmount() + " for the Tterm: "+termDto.getTerm()+" is received.",
                                "studentFeesId", id,
                                "notificationModule", "FEES",
                                "notificationType", isUpdate ? "UPDATE_FEES" : "ADD_FEES",
                                "createdAt", currentTime
                        ));
                        notificationDto.setRead(false);
                        notificationDto.setUserId(dto.getStudentId());
                        notifications.add(notificationDto);
                    }
                    // Keeps the term's original creator and creation time and refreshes only the
                    // update audit fields.
                    return Mapper.toFeeTerms(termDto, id, feeTerm.getCreatedBy(), feeTerm.getCreatedDate(), username, LocalDateTime.now());
                }
            }).toList();
            // Send notifications
            sendNotifications(notifications);

            // Stored terms missing from the request are left in place; removing one goes through
            // deleteStudentFeesTerm.
            feeTermsRepo.saveAll(terms);
        }
        // The result is looked up by student and academic year rather than by the saved id, and
        // this also runs the read authorization check.
        return getStudentFees(dto.getStudentId(),dto.getAcademicYear(), dto.getSchoolId());
    }

    public void deleteStudentFeesTerm(Long id, Long schoolId) {
        AuthDto user = (AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        AuthorizationUtils.checkFeesWrite(user, schoolId);

        // The school check only runs when the term exists; for an unknown id the code goes
        // straight to deleteById.
        feeTermsRepo.findById(id).ifPresent(term -> checkStudentFeesSchool(term.getStudentFeesId(), schoolId));
        feeTermsRepo.deleteById(id);
    }

    /**
     * Deletes the fee record and then all of its terms inside one transaction, so a failure in
     * either step rolls back both.
     */
    @Transactional
    public void deleteStudentFees(Long id, Long schoolId) {
        AuthDto user = (AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        AuthorizationUtils.checkFeesWrite(user, schoolId);

        checkStudentFeesSchool(id, schoolId);
        studentFeesRepo.deleteById(id);
        feeTermsRepo.deleteAllByStudentFeesId(id);
    }

    /**
     * Returns null rather than throwing when the student has no fee record for the year. schoolId
     * feeds only the authorization check; the lookup uses just the student and the year.
     */
    public AddFeesDto getStudentFees(Long studentId, String academicYear, Long schoolId) throws JsonProcessingException {
        AuthDto user = (AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        AuthorizationUtils.checkFeesRead(user, studentId, schoolId);

        Optional<StudentFees> optional = studentFeesRepo.findByStudentIdAndAcademicYear(studentId,academicYear);
        if(optional.isEmpty()) {
            return null;
        }
        StudentFees studentFees = optional.get();
        List<FeeTerms> terms = feeTermsRepo.findAllByStudentFeesId(studentFees.getId());
        AddFeesDto feesDto = Mapper.toFeesDto(studentFees);
        // With no stored terms, setTerms is skipped and the DTO keeps whatever terms
        // Mapper.toFeesDto gave it.
        if(CollectionUtils.isNotEmpty(terms)) {
            feesDto.setTerms(terms.stream().map(term -> Mapper.toFeesTermsDto(term)).toList());
        }

        return feesDto;
    }

    /**
     * Applies a fee template to one standard and section for a year: it saves the template and its
     * terms, then creates a StudentFees row and a copy of each template term for every student
     * enrolled there. The whole call is refused if any of those students already has a fee record
     * for that year, so no student ends up with a second one.
     */
    @Transactional
    public StandardFeesDto addFees(StandardFeesDto standardFeesDto, String username) throws JsonProcessingException {
        AuthDto user = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        AuthorizationUtils.checkFeesWrite(user, standardFeesDto.getSchoolId());

        //Check if the provided schoolId, standardId& sectionId has any students already assigned with the fees then throw the error
        List<Long> studentIds = sectionStudentRepo.findAllByIdAcademicYearAndSectionIdAndStandardId(standardFeesDto.getAcademicYear(), standardFeesDto.getSectionId(), standardFeesDto.getStandardId())
                .stream().map(sectionStudent -> sectionStudent.getId().getStudentId()).toList();
        // The students are found by academic year, section and standard; schoolId is used only in
        // the authorization check and the error message.
        List<StudentFees> existingStudentsFees = studentFeesRepo.findAllByStudentIdInAndAcademicYear(studentIds, standardFeesDto.getAcademicYear());
        if(!existingStudentsFees.isEmpty()) {
            throw new InvalidRequestException("Cannot apply standard Dto since the students of the provided schoolId: "+standardFeesDto.getSchoolId()+" standardId: "+standardFeesDto.getStandardId()+", sectionId: "+standardFeesDto.getSectionId());
        }

        //add standardFees
        StandardFees standardFees = Mapper.toStandardFees(standardFeesDto, user.getUsername(), LocalDateTime.now(), user.getUsername(), LocalDateTime.now());
        // Saved first so the template terms can reference its generated id.
        standardFees = standardFeesRepository.save(standardFees);
        Long standardFeesId = standardFees.getId();

        //add standard fees terms
        List<StandardFeesTerm> standardFeesTerms = standardFeesDto.getFeesTerms().stream().map(feeTerm -> {
            // amountToBePaid becomes dueAmount, and the paid amount, method, date and open flag
            // are copied from the request, so a template term can already be set as paid or
            // closed.
            StandardFeesTerm standardFeeTerm = new StandardFeesTerm();
            standardFeeTerm.setStandardFeesId(standardFeesId);
            standardFeeTerm.setTerm(feeTerm.getTerm());
            standardFeeTerm.setDueAmount(feeTerm.getAmountToBePaid());
            standardFeeTerm.setPlannedDate(CommonUtils.getDateTimeFromString(feeTerm.getPlannedDate()));
            standardFeeTerm.setPaidAmount(feeTerm.getPaidAmount());
            standardFeeTerm.setPaidVia(feeTerm.getPaidVia());
            standardFeeTerm.setPaidDate(CommonUtils.getDateTimeFromString(feeTerm.getPaidDate()));
            standardFeeTerm.setOpen(feeTerm.isOpen());
            return standardFeeTerm;
        }).toList();
        // These saved template terms are what the returned DTO is built from.
        standardFeesTerms = standardFeesTermRepository.saveAll(standardFeesTerms);

        //Assign the fees configured to all the students in provided standard & section
        String components = standardFees.getComponents();
        // Each student row takes components from the saved template entity and academicFees from
        // the DTO; student rows and their terms record the username argument as creator, while the
        // template above records the principal's username.
        List<StudentFees> studentsFees = studentIds.stream().map(studentId -> {
            StudentFees studentFees = new StudentFees();
            studentFees.setStudentId(studentId);
            studentFees.setAcademicFees(standardFeesDto.getAcademicFees());
            studentFees.setSchoolId(standardFeesDto.getSchoolId());
            studentFees.setAcademicYear(standardFeesDto.getAcademicYear());
            studentFees.setCreatedBy(username);
            studentFees.setComponents(components);
            studentFees.setCreatedDate(LocalDateTime.now());
            studentFees.setUpdatedBy(username);
            studentFees.setUpdatedDate(LocalDateTime.now());
            return studentFees;
        }).toList();
        // The student rows are saved before their terms are built because each term needs its fee
        // row's generated id.
        studentsFees = studentFeesRepo.saveAll(studentsFees);
        // Every student gets a copy of every template term: 30 students and 3 terms give 30
        // StudentFees rows and 90 FeeTerms rows. With no students enrolled, only the template and
        // its terms are saved.
        List<FeeTerms> feesTerms =  studentsFees.stream().flatMap(studentFees -> {
            return standardFeesDto.getFeesTerms().stream().map(feesTermsDto -> {
                FeeTerms feeTerms = new FeeTerms();
                feeTerms.setStudentFeesId(studentFees.getId());
                feeTerms.setTerm(feesTermsDto.getTerm());
                feeTerms.setDueAmount(feesTermsDto.getAmountToBePaid());
                feeTerms.setPlannedDate(CommonUtils.getDateTimeFromString(feesTermsDto.getPlannedDate()));
                feeTerms.setPaidAmount(feesTermsDto.getPaidAmount());
                feeTerms.setPaidVia(feesTermsDto.getPaidVia());
                feeTerms.setPaidDate(CommonUtils.getDateTimeFromString(feesTermsDto.getPaidDate()));
                feeTerms.setOpen(feesTermsDto.isOpen());
                feeTerms.setCreatedBy(username);
                feeTerms.setCreatedDate(LocalDateTime.now());
                feeTerms.setUpdatedBy(username);
                feeTerms.setUpdatedDate(LocalDateTime.now());
                return feeTerms;
            });
        }).toList();
        feesTerms = feeTermsRepo.saveAll(feesTerms);

        // The returned DTO describes only the template; the per-student rows just saved are not
        // included.
        return Mapper.toStandardFeesDto(standardFees, standardFeesTerms);
    }

    /**
     * Returns null when no template exists for exactly this school, standard, section and year;
     * the repository gives a nullable entity, not an Optional.
     */
    public StandardFeesDto getStandardFees(long schoolId, long standardId, long sectionId, String academicYear) throws JsonProcessingException {
        AuthDto user = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        AuthorizationUtils.checkFeesRead(user, schoolId);
        StandardFees standardFees = standardFeesRepository.findBySchoolIdAndStandardIdAndSectionIdAndAcademicYear(schoolId, standardId, sectionId, academicYear);
        if (standardFees == null) {
            return null;
        }
        List<StandardFeesTerm> standardFeesTerms = standardFeesTermRepository.findAllByStandardFeesId(standardFees.getId());
        return Mapper.toStandardFeesDto(standardFees,standardFeesTerms);
    }

    /**
     * Lists the fee records of all students in a section for a year, with one term query per fee
     * record; students without a record are simply absent from the result.
     */
    public List<AddFeesDto> getStudentsFees(Long standardId, Long sectionId, String academicYear, Long schoolId) throws JsonProcessingException {
        AuthDto user = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        AuthorizationUtils.checkFeesRead(user, schoolId);
        List<SectionStudent> students = sectionStudentRepo.findAllByIdAcademicYearAndSectionIdAndStandardId(academicYear, sectionId, standardId);
        List<StudentFees> studentsFees = studentFeesRepo.findAllByStudentIdInAndAcademicYear(students.stream().map(student -> student.getId().getStudentId()).toList(), academicYear);
        if(studentsFees.isEmpty()) {
            return List.of();
        }
        return studentsFees.stream().map(studentFees -> {
            List<FeeTerms> terms = feeTermsRepo.findAllByStudentFeesId(studentFees.getId());
            AddFeesDto feesDto = null;
            // Mapper.toFeesDto throws the checked JsonProcessingException, which a stream lambda
            // cannot throw, so it is wrapped in a RuntimeException and reaches the caller
            // unchecked.
            try {
                feesDto = Mapper.toFeesDto(studentFees);
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
            if(CollectionUtils.isNotEmpty(terms)) {
                feesDto.setTerms(terms.stream().map(term -> Mapper.toFeesTermsDto(term)).toList());
            }
            return feesDto;
        }).toList();
    }

    private void sendNotifications(List<NotificationDto> notifications) {
        notificationService.addNotifications(notifications);
    }

    /**
     * Throws only when the record exists and its schoolId differs, so another school's record is
     * reported as not found; an unknown id passes silently.
     */
    private void checkStudentFeesSchool(Long studentFeesId, Long schoolId) {
        studentFeesRepo.findById(studentFeesId)
                .filter(fees -> !Objects.equals(fees.getSchoolId(), schoolId))
                .ifPresent(fees -> {
                    throw new ResourceNotFoundException("Student fees with id: " + studentFeesId + " is not found");
                });
    }

}
