/*
 * Manages exams and their per-subject results for a school, and sends notifications when they
 * change. Exams are saved through Mapper and, on creation, announced to the students and linked
 * staff of every class section the exam lists; result writes notify each affected student. Reads
 * filter exams by academic year, defaulting to the school's active one, and by class section.
 * Ranks are computed on demand from all results of an exam, ordered by total marks. Several
 * methods read the caller from the Spring security context, which must hold an AuthDto principal.
 */
package com.mivonia.school.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.ExamDto;
import com.mivonia.school.dto.ExamResultDto;
import com.mivonia.school.dto.GlobalSearchResultDto;
import com.mivonia.school.dto.NotificationDto;
import com.mivonia.school.exception.ResourceNotFoundException;
import com.mivonia.school.persistence.Exam;
import com.mivonia.school.persistence.ExamResult;
import com.mivonia.school.persistence.embedded.StandardSectionId;
import com.mivonia.school.repository.ExamRepository;
import com.mivonia.school.repository.ExamResultsRepository;
import com.mivonia.school.repository.StandardRepository;
import com.mivonia.school.repository.StandardSectionRepository;
import com.mivonia.school.repository.SubjectRepository;
import com.mivonia.school.utils.AuthorizationUtils;
import com.mivonia.school.utils.CommonUtils;
import com.mivonia.school.utils.Mapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class ExamService {
	
	private static final Logger logger = LoggerFactory.getLogger(ExamService.class);
	private ExamRepository examRepo;
	private ExamResultsRepository examResultsRepo;
	private SchoolService schoolService;
	private final SubjectRepository subjectRepository;          
	private NotificationService notificationService;
	private StudentService studentService;
	private final StandardRepository standardRepository;
	private final StandardSectionRepository standardSectionRepository;
	
	/**
	 * The exam is saved before notifying so that the notifications carry its generated id. Creator
	 * and updater are both the given username.
	 */
	public ExamDto createExam(ExamDto examDto, String username) throws JsonProcessingException {
		Exam exam = Mapper.toExam(examDto, username, LocalDateTime.now() , username, LocalDateTime.now());
		exam = examRepo.save(exam);
		ExamDto savedExamDto = Mapper.toExamDto(exam);
		AuthDto user = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		String addedBy = user.getFirstName() + " " + user.getLastName();
		sendNotifications("EXAM", "ADD_EXAM", savedExamDto, savedExamDto.getAcademicYear(), addedBy);
		return savedExamDto;		
	}
	
	/**
	 * Throws ResourceNotFoundException for an unknown id. The stored creator and creation time are
	 * kept and only the updater fields change.
	 */
	public ExamDto updateExam(ExamDto examDto , String username) throws JsonProcessingException {
		Exam originalExam = examRepo.findById(examDto.getId()).orElseThrow(() ->
							new ResourceNotFoundException("Exam with id: " + examDto.getId() + " is not found"));
		Exam exam = Mapper.toExam(examDto, originalExam.getCreatedBy(), originalExam.getCreatedDate() , username, LocalDateTime.now());
		exam = examRepo.save(exam);
		return Mapper.toExamDto(exam);		
	}
	
	public void deleteExam(Long id, long schoolId) {
		AuthDto user = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		AuthorizationUtils.checkExamWrite(user, schoolId);
		// The first check covers the school the caller names and the second covers the school the
		// stored exam belongs to, so both must pass. An unknown id skips the second check.
		examRepo.findById(id).ifPresent(exam -> AuthorizationUtils.checkExamWrite(user, exam.getSchoolId()));
		examRepo.deleteById(id);
	}
	
	public List<ExamDto> getExams(Long schoolId, String standardId, String sectionId, String academicYear){
		AuthDto user = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		AuthorizationUtils.checkExamRead(user, schoolId, standardId, sectionId);
		// Map.of rejects null values, so standardId and sectionId must be non-null. The filter
		// below keeps an exam only if one of its linked class sections equals this map exactly,
		// keys and string values alike. An entry with extra keys, or a value of "04" against "4",
		// would not match.
		Map<String, String> map = Map.of("standardId", standardId, "sectionId", sectionId);
		if(StringUtils.isBlank(academicYear)) {
			academicYear = schoolService.getActiveAcademicYear(schoolId).getId().getName();
		}
		List<Exam> exams = examRepo.findAllBySchoolIdAndAcademicYear(schoolId, academicYear);
		return exams.stream().map(exam ->{
			try {
				return Mapper.toExamDto(exam);
			} catch (JsonProcessingException e) {
				// Checked JSON errors are rethrown unchecked because a lambda inside map cannot
				// throw them.
				throw new RuntimeException(e);
			}
		}).filter(examDto -> examDto.getLinkedClassSections()
				.contains(map)).toList();
		
	}

	public ExamResultDto addExamResults(ExamResultDto dto, String username) {
		List<ExamResult> examResults = Mapper.toExamResult(dto,username);
		ExamResultDto savedResult = Mapper.toExamResultDto(examResultsRepo.saveAll(examResults));
		sendNotifications("EXAM_RESULTS", "ADD_EXAM_RESULTS" ,examResults, false);
		return savedResult;
	}
	
	public ExamResultDto updateExamResults(Map<String, String> marksDto, long studentId, Long examId) {
		// Marks are keyed by subject id as a string, e.g. {"12": "78"}. Results whose subject id
		// is not a key keep their marks, and keys with no matching result are ignored.
		List<ExamResult> examResults = examResultsRepo.findAllByIdExamIdAndIdStudentId(examId, studentId);
		examResults.forEach(examResult ->{
			if(marksDto.containsKey(examResult.getId().getSubjectId().toString())) {
				examResult.setMarks(marksDto.get(examResult.getId().getSubjectId().toString()));
			}
		});
		ExamResultDto savedResult = Mapper.toExamResultDto(examResultsRepo.saveAll(examResults));
		sendNotifications("EXAM_RESULTS","UPDATE_EXAM_RESULTS", examResults , true);
		return savedResult;
	}
	
	
	public ExamResultDto getExamResultsByUnit(long standardId, long sectionId, Long examId, Long schoolId, String academicYear) {
		List<ExamResult> examResults = examResultsRepo.findAllByIdStandardIdAndIdSectionIdAndIdExamIdAndIdSchoolIdAndIdAcademicYear(standardId, sectionId, examId, schoolId, academicYear);
		return Mapper.toExamResultDto(examResults);
	}
	
	public ExamResultDto getExamResultsBySubject(Long schoolId, String academicYear, Long examId, Long standardId, Long sectionId, Long subjectCd) {
		List<ExamResult> examResults = examResultsRepo.findAllByIdSchoolIdAndIdAcademicYearAndIdExamIdAndIdStandardIdAndIdSectionIdAndIdSubjectId(schoolId, academicYear, examId, standardId, sectionId, subjectCd);
		return Mapper.toExamResultDto(examResults);
	}
	
	public void deleteExamResults(Long schoolId, Long examId, long studentId) {
		examResultsRepo.deleteAllByIdStudentIdAndIdExamId(studentId, examId);
	}
	
	/**
	 * Each result becomes its own DTO carrying the student's rank in that result's exam. A student
	 * with several subject results in one exam therefore gets the same rank repeated, and the
	 * ranking reloads all results of the exam for each row.
	 */
	public List<ExamResultDto> getExamResultsForStudent(Long schoolId, String academicYear, Long studentId) {
		List<ExamResult> examResults = examResultsRepo.findAllByIdStudentIdAndIdAcademicYearAndIdSchoolId(studentId, academicYear, schoolId);
		return examResults.stream().map(examResult -> {
			ExamResultDto dto = Mapper.toExamResultDto(List.of(examResult));
			dto.setRank(getRankOfStudent(studentId, examResult.getId().getExamId()));
			return dto;
		}).toList();
	}
	
	public List<GlobalSearchResultDto> searchExams(Long schoolId, String keyword) {
		return examRepo.findAllBySchoolIdAndExamNameContainingIgnoreCase(schoolId, keyword).stream().map(exam -> 
			Mapper.toGlobalSearchResultDto(exam.getId(), exam.getExamName(), "EXAM_SCHEDULE", null, null, null)
		).toList();
	}
	
	/**
	 * Any stored result for the exam rules out a hard delete; a soft delete is reported as
	 * possible either way.
	 */
	public Map<String, Boolean> checkDeleteAction(long examId, long schoolId) {
		if (CollectionUtils.isNotEmpty(examResultsRepo.findByIdExamId(examId))) {
			return Map.of("canBeHardDeleted", false, "canBeSoftDeleted", true);
		} else {
			return Map.of("canBeHardDeleted", true, "canBeSoftDeleted", true);
		}
	}
	
	/**
	 * Ranks by the total of all parsable marks across subjects. Blank or non-numeric marks add
	 * nothing, so a student whose marks are all non-numeric still ranks with a total of 0. Returns
	 * -1 if the student has no result for the exam.
	 */
	public int getRankOfStudent(Long studentId, Long examId) {
		
		List<ExamResult> examResults = examResultsRepo.findByIdExamId(examId);
		
		// Get Total marks by student
		Map<Long, Double> examResultMap = new HashMap<>();
		
		for (ExamResult examResult : examResults) {
			Long key = examResult.getId().getStudentId();
			double totalMarks = examResultMap.getOrDefault(key, 0.0);
			if (NumberUtils.isParsable(examResult.getMarks())) {
				totalMarks += Double.parseDouble(examResult.getMarks());
			}
			examResultMap.put(key, totalMarks);
		}

		List<List<Double>> studentsMarks = new ArrayList<>();
		// Each pair is [studentId, total] as doubles so that both fit in one sortable list; the id
		// is turned back into a long below.
		examResultMap.forEach((key, value) -> studentsMarks.add(List.of(Double.valueOf(key.doubleValue()), value)));

		// Sorts ascending by total, then by student id; after the reversal, higher totals come
		// first and ties put the larger id first. Example: totals {3: 120, 5: 150, 7: 150} sort to
		// 3, 5, 7 and reverse to 7, 5, 3, so student 5 ranks 2.
		studentsMarks.sort((studentMark1, studentMark2) -> !studentMark1.get(1).equals(studentMark2.get(1))
				? studentMark1.get(1).compareTo(studentMark2.get(1))
				: studentMark1.get(0).compareTo(studentMark2.get(0)));

		// Reversing to make maximum value at the top
		Collections.reverse(studentsMarks);

		// Calculating Rank of student
		int rank = -1;
		for (int i = 0; i < studentsMarks.size(); i++) {
			if (studentId.equals(studentsMarks.get(i).get(0).longValue())) {
				rank = i + 1;
			}
		}
		
		return rank;
	}
	
	public void sendNotifications(String notificationModule, String notificationType, List<ExamResult> examResults, boolean isUpdate) {
		String currentTime = CommonUtils.getStringDate(LocalDateTime.now());
		List<Long> subjectIds = examResults.stream().map(examResult -> examResult.getId().getSubjectId()).toList();
		// Subject names are looked up once for all results to fill each message. A result whose
		// subject is not found gets "null" in its text.
		Map<Long, String> subjects =  subjectRepository.findAllById(subjectIds)
										.stream().collect(Collectors.toMap(subject -> subject.getSubjectId(), subject -> subject.getSubject()));
		List<NotificationDto> studentNotifications = new ArrayList<NotificationDto>();
		examResults.forEach(examResult -> {
			NotificationDto dto = new NotificationDto();
			// One notification is built per result row and addressed to that row's student, so a
			// student with results in several subjects gets one per subject.
			dto.setData(Map.of("message", "Exam results has been " +  (isUpdate ? "updated" : "created")  + " the subject: " + subjects.get(examResult.getId().getSubjectId()),
					"standardId", examResult.getId().getStandardId(), "sectionId", examResult.getId().getSectionId(),
					"examId", examResult.getId().getExamId(),
					"subjectId" , examResult.getId().getSubjectId(),
					"notificationModule", notificationModule, 
					"notificationType", notificationType, 
					"createdAt", currentTime));
			dto.setRead(false);
			dto.setUserId(examResult.getId().getStudentId());
			studentNotifications.add(dto);
		});

		notificationService.addNotifications(studentNotifications);
	}
	
	// Notifies the students and the linked staff of every class section the exam is linked to
	private void sendNotifications(String notificationModule, String notificationType, ExamDto examDto, String academicYear, String addedBy) {
		List<NotificationDto> notifications = new ArrayList<>();
		List<Map<String, String>> linkedClassSections = examDto.getLinkedClassSections();
		String currentTime = CommonUtils.getStringDate(LocalDateTime.now());
		linkedClassSections.forEach(linkedClassSection -> {
			// Linked class section values are strings that must parse as longs; otherwise
			// Long.valueOf throws NumberFormatException.
			long standardId = Long.valueOf(linkedClassSection.get("standardId")); 
			long sectionId = Long.valueOf(linkedClassSection.get("sectionId"));
			studentService.getStudentUsers(examDto.getSchoolId(), false, standardId, sectionId, academicYear).forEach(student -> {
				NotificationDto notification = new NotificationDto();
				notification.setData(Map.of("message", "New Exam schedule: " + examDto.getExamName() + "  is published by " + addedBy, 
															"examId", examDto.getId(), "createdAt", currentTime));
				notification.setRead(false);
				notification.setUserId(student.getId());
				notifications.add(notification);
			});
			
			StandardSectionId id = new StandardSectionId();
			id.setStandardId(standardId);
			id.setSectionId(sectionId);
			id.setSchoolId(examDto.getSchoolId());
			id.setAcademicYear(academicYear);
			// Requires a stored standard section for each linked pair in this academic year; get()
			// throws NoSuchElementException when none exists. One staff notification is added per
			// class section, unlike the per-student ones above.
			Long staffId = standardSectionRepository.findById(id).get().getLinkedStaffId();
			NotificationDto notification = new NotificationDto();
			notification.setData(Map.of("message", "New Exam schedule: " + examDto.getExamName() + "  is published", "examId", examDto.getId(),
					"notificationModule", notificationModule,
					"notificationType", notificationType));
			notification.setRead(false);
			notification.setUserId(staffId);
			notifications.add(notification);
		});
		notificationService.addNotifications(notifications);
	}

	public ExamService(final ExamRepository examRepo, final ExamResultsRepository examResultsRepo, final SchoolService schoolService, 
						final SubjectRepository subjectRepository, final NotificationService notificationService, final StudentService studentService,
						final StandardRepository standardRepository, final StandardSectionRepository standardSectionRepository) {
		this.examRepo = examRepo;
		this.examResultsRepo = examResultsRepo;
		this.schoolService = schoolService;
		this.subjectRepository = subjectRepository;
		this.notificationService = notificationService;
		this.studentService = studentService;
		this.standardRepository = standardRepository;
		this.standardSectionRepository = standardSectionRepository;
	}
	
}
