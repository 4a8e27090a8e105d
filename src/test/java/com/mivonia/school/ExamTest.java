/*
 * Drives the exam API over HTTP: exam schedules linked to class sections, per-subject results for
 * a class, single-student mark updates, ranks, and refusals for users of another school. Each test
 * builds a fresh SchoolClass, whose field initializers create a school, its admin token, a
 * teacher, a section, a standard, two students and two subjects through the API. Exams are created
 * before results are added, and results before ranks or result reads are checked. Notifications
 * are checked by logging in as each user.
 */
package com.mivonia.school;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class ExamTest extends ApiTestBase {

	/** A school with one class (its class teacher, two students and two subjects), signed in as its admin. */
	private class SchoolClass {
		/**
		 * Initializers run top to bottom and each uses fields above it, so their order matters.
		 * The unique suffix gives each instance its own admin, so one test can build several
		 * schools.
		 */
		final Map<?, ?> school = createSchool(superAdminToken(), "Exam", "Admin" + unique());
		final Object schoolId = school.get("id");
		final String admin = adminToken(school);
		final Map<?, ?> staff = addStaff(admin, schoolId, "Teacher");
		final Long sectionId = createSection(admin, schoolId, "A");
		/**
		 * The teacher's id is passed as the standard's class teacher.
		 */
		final Long standardId = createStandard(admin, schoolId, "Grade 5", sectionId, id(staff));
		final Map<?, ?> asha = addStudent(admin, schoolId, standardId, sectionId, "Asha");
		final Map<?, ?> ravi = addStudent(admin, schoolId, standardId, sectionId, "Ravi");
		/**
		 * subject() reads schoolId, standardId, sectionId and admin, so these two fields must stay
		 * below them.
		 */
		final long maths = subject("Maths");
		final long science = subject("Science");

		/**
		 * Creates an active subject for this class and returns the subjectId from the answer as a
		 * long.
		 */
		long subject(String name) {
			Map<String, Object> subject = Map.of("schoolId", schoolId, "standardId", standardId, "sectionId", sectionId,
					"subjectName", name, "active", true);
			return id(call(HttpMethod.POST, "/api/v1/subject", admin, subject, Map.class).getBody().get("subjectId"));
		}

		/**
		 * Ids are given as strings because tests compare this map for equality with the
		 * linkedClassSections the exam echoes back.
		 */
		Map<String, String> linked() {
			return Map.of("standardId", standardId.toString(), "sectionId", sectionId.toString());
		}

		/**
		 * Schedules Maths on the exam's first day and Science the next. It returns the saved exam
		 * body without checking its status.
		 */
		Map<?, ?> createExam(String name, List<Map<String, String>> linked) {
			Map<String, Object> exam = new HashMap<>(Map.of("schoolId", schoolId, "academicYear", "2026-27",
					"examName", name, "examDate", "2026-09-14 09:00:00", "linkedClassSections", linked,
					"subjects", List.of(Map.of("subjectId", maths, "subjectName", "Maths", "examDate", "2026-09-14 09:00:00"),
							Map.of("subjectId", science, "subjectName", "Science", "examDate", "2026-09-15 09:00:00"))));
			return call(HttpMethod.POST, "/api/v1/exam", admin, exam, Map.class).getBody();
		}

		/** Adds Asha's and Ravi's marks of the exam in both subjects; answers the saved results. */
		ResponseEntity<Map> addResults(Object examId, String ashaMaths, String raviMaths) {
			// subjectsMarks and each student's marks are keyed by subject id as a string. Science
			// is fixed at 40 for Asha and 30 for Ravi, so only the Maths marks vary between calls.
			// The exam name stays "Term 1" whichever exam id is passed.
			Map<String, Object> results = new HashMap<>(Map.of("examId", examId, "examName", "Term 1", "schoolId", schoolId,
					"examDate", "2026-09-14 09:00:00", "standardId", standardId, "sectionId", sectionId, "academicYear", "2026-27",
					"subjectsMarks", Map.of("" + maths, List.of("100", "35"), "" + science, List.of("50", "18"))));
			results.put("data", List.of(
					Map.of("studentId", asha.get("id"), "studentName", "Asha", "marks", Map.of("" + maths, ashaMaths, "" + science, "40")),
					Map.of("studentId", ravi.get("id"), "studentName", "Ravi", "marks", Map.of("" + maths, raviMaths, "" + science, "30"))));
			return call(HttpMethod.POST, "/api/v1/exam/results", admin, results, Map.class);
		}

		String resultsQuery() {
			return "schoolId=" + schoolId + "&academicYear=2026-27&standardId=" + standardId + "&sectionId=" + sectionId;
		}
	}

	private static long id(Object value) {
		// Accepts either a map, taking its "id", or a bare number, so an Integer and a Long both
		// come out as a long; e.g. id(staff) reads the staff's id. Anything else fails with a
		// ClassCastException.
		return ((Number) (value instanceof Map<?, ?> map ? map.get("id") : value)).longValue();
	}

	private List<Map<String, Object>> notifications(Map<?, ?> user) {
		// Signs in as the user with password "secret" and returns that user's notifications as raw
		// maps.
		String token = login(user.get("username").toString(), "secret").get("authToken").toString();
		return call(HttpMethod.GET, "/api/v1/notification", token, null, List.class).getBody();
	}

	private static Object marksOf(Map<?, ?> results, Object studentId) {
		// Compares ids through id() so an Integer and a Long of the same value match. It fails
		// with NoSuchElementException when the student has no row.
		return ((List<Map<String, Object>>) results.get("data")).stream()
				.filter(row -> id(row.get("studentId")) == id(studentId)).findFirst().orElseThrow().get("marks");
	}

	@Test
	void createExamNotifiesTheClassStudentsAndTeacher() {
		SchoolClass c = new SchoolClass();
		Map<?, ?> exam = c.createExam("Term 1", List.of(c.linked()));
		assertThat(exam.get("id")).isNotNull();
		assertThat(exam.get("linkedClassSections")).isEqualTo(List.of(c.linked()));
		assertThat((List<Map<String, Object>>) exam.get("subjects")).extracting(s -> s.get("subjectName")).containsExactly("Maths", "Science");
		for (Map<?, ?> user : List.of(c.asha, c.ravi, c.staff)) {
			// Both students and the class teacher each get a notice naming the exam and carrying
			// its id.
			assertThat(notifications(user)).anySatisfy(n -> {
				assertThat(n.get("data").toString()).contains("New Exam schedule: Term 1");
				assertThat(n.get("data").toString()).contains("examId=" + exam.get("id"));
			});
		}
	}

	@Test
	void examLinkedToEightClassSectionsKeepsThemAll() {
		SchoolClass c = new SchoolClass();
		List<Map<String, Object>> sections = new ArrayList<>();
		// Creates eight new sections, all with the same teacher, and links them to one new
		// standard.
		for (int i = 0; i < 8; i++) {
			sections.add(Map.of("sectionId", createSection(c.admin, c.schoolId, "S" + i), "staffId", id(c.staff)));
		}
		Map<String, Object> standard = Map.of("schoolId", c.schoolId, "name", "Grade 6", "linkedSections", sections);
		Object standardId = call(HttpMethod.POST, "/api/v1/standard", c.admin, standard, Map.class).getBody().get("standardId");
		List<Map<String, String>> linked = sections.stream()
				.map(s -> Map.of("standardId", standardId.toString(), "sectionId", s.get("sectionId").toString())).toList();
		Map<?, ?> exam = c.createExam("Finals", linked);
		// All eight links must come back in order, and listing by the last one still finds the
		// exam.
		assertThat(exam.get("linkedClassSections")).isEqualTo(linked);
		List<Map<String, Object>> listed = call(HttpMethod.GET, "/api/v1/exam?schoolId=" + c.schoolId + "&standardId=" + standardId
				+ "&sectionId=" + linked.get(7).get("sectionId"), c.admin, null, List.class).getBody();
		assertThat(listed).extracting(e -> e.get("examName")).containsExactly("Finals");
	}

	@Test
	void updateExamKeepsItsCreator() {
		SchoolClass c = new SchoolClass();
		// Starts from the saved exam, so id, subjects and createdBy are sent back unchanged in the
		// update.
		Map<String, Object> exam = new HashMap<>(map(c.createExam("Term 1", List.of(c.linked()))));
		exam.put("examName", "Term 1 (moved)");
		exam.put("examDate", "2026-09-21 09:00:00");
		Map<?, ?> updated = call(HttpMethod.PUT, "/api/v1/exam", c.admin, exam, Map.class).getBody();
		assertThat(updated.get("id")).isEqualTo(exam.get("id"));
		assertThat(updated.get("examName")).isEqualTo("Term 1 (moved)");
		assertThat(updated.get("examDate")).isEqualTo("2026-09-21 09:00:00");
		// createdBy must come back from the update exactly as it was when the exam was created.
		assertThat(updated.get("createdBy")).isEqualTo(exam.get("createdBy"));
		assertThat((List<?>) updated.get("subjects")).hasSize(2);
	}

	@Test
	void listExamsOfAClassAsItsStudent() {
		SchoolClass c = new SchoolClass();
		c.createExam("Term 1", List.of(c.linked()));
		c.createExam("Term 2", List.of(c.linked()));
		Long otherSection = createSection(c.admin, c.schoolId, "B");
		Long otherStandard = createStandard(c.admin, c.schoolId, "Grade 6", otherSection, id(c.staff));
		// An exam of another class in the same school must not appear in this class's listing.
		c.createExam("Other class", List.of(Map.of("standardId", "" + otherStandard, "sectionId", "" + otherSection)));
		String student = login(c.asha.get("username").toString(), "secret").get("authToken").toString();
		List<Map<String, Object>> exams = call(HttpMethod.GET, "/api/v1/exam?schoolId=" + c.schoolId + "&standardId=" + c.standardId
				+ "&sectionId=" + c.sectionId, student, null, List.class).getBody();
		assertThat(exams).extracting(e -> e.get("examName")).containsExactlyInAnyOrder("Term 1", "Term 2");
		// a student of another school, asking with his own class, is refused
		SchoolClass other = new SchoolClass();
		String outsider = login(other.asha.get("username").toString(), "secret").get("authToken").toString();
		assertThat(call(HttpMethod.GET, "/api/v1/exam?schoolId=" + c.schoolId + "&standardId=" + other.standardId
				+ "&sectionId=" + other.sectionId, outsider, null, String.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
	}

	@Test
	void deleteExam() {
		SchoolClass c = new SchoolClass();
		Object examId = c.createExam("Term 1", List.of(c.linked())).get("id");
		c.createExam("Term 2", List.of(c.linked()));
		// Delete needs the schoolId parameter; afterwards only the other exam is listed.
		assertThat(call(HttpMethod.DELETE, "/api/v1/exam/" + examId + "?schoolId=" + c.schoolId, c.admin, null, String.class)
				.getStatusCode()).isEqualTo(HttpStatus.OK);
		List<Map<String, Object>> exams = call(HttpMethod.GET, "/api/v1/exam?schoolId=" + c.schoolId + "&standardId=" + c.standardId
				+ "&sectionId=" + c.sectionId, c.admin, null, List.class).getBody();
		assertThat(exams).extracting(e -> e.get("examName")).containsExactly("Term 2");
	}

	@Test
	void checkDeleteActionTellsWhetherResultsExist() {
		SchoolClass c = new SchoolClass();
		Object withResults = c.createExam("Term 1", List.of(c.linked())).get("id");
		Object withoutResults = c.createExam("Term 2", List.of(c.linked())).get("id");
		c.addResults(withResults, "80", "70");
		String url = "/api/v1/exam/checkDeleteAction?schoolId=" + c.schoolId + "&examId=";
		// Once results exist, the exam can only be soft-deleted; without results, both kinds of
		// delete are allowed.
		assertThat(call(HttpMethod.GET, url + withResults, c.admin, null, Map.class).getBody())
				.isEqualTo(Map.of("canBeHardDeleted", false, "canBeSoftDeleted", true));
		assertThat(call(HttpMethod.GET, url + withoutResults, c.admin, null, Map.class).getBody())
				.isEqualTo(Map.of("canBeHardDeleted", true, "canBeSoftDeleted", true));
	}

	@Test
	void examChecksRefuseAnotherSchoolAndAMissingExam() {
		SchoolClass c = new SchoolClass();
		Object examId = c.createExam("Term 1", List.of(c.linked())).get("id");
		Map<?, ?> other = createSchool(superAdminToken(), "Other", "Admin" + unique());
		String otherAdmin = adminToken(other);
		// The other admin is refused when naming the first school, and also when naming their own
		// school for an exam that belongs to the first. The count query confirms the row survived
		// both attempts.
		assertThat(call(HttpMethod.DELETE, "/api/v1/exam/" + examId + "?schoolId=" + c.schoolId, otherAdmin, null, String.class)
				.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		assertThat(call(HttpMethod.DELETE, "/api/v1/exam/" + examId + "?schoolId=" + other.get("id"), otherAdmin, null, String.class)
				.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		assertThat(jdbc.queryForObject("SELECT count(*) FROM commonschooladm.exam_schedule WHERE id = ?", Long.class, examId)).isOne();
		assertThat(call(HttpMethod.GET, "/api/v1/exam?schoolId=" + c.schoolId + "&standardId=" + c.standardId + "&sectionId="
				+ c.sectionId, otherAdmin, null, String.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		assertThat(call(HttpMethod.GET, "/api/v1/exam/checkDeleteAction?schoolId=" + c.schoolId + "&examId=" + examId,
				otherAdmin, null, String.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		// An update for id -1, which no exam has, answers 404 rather than creating anything.
		Map<String, Object> missing = Map.of("id", -1, "schoolId", c.schoolId, "examName", "Ghost", "linkedClassSections", List.of());
		assertThat(call(HttpMethod.PUT, "/api/v1/exam", c.admin, missing, String.class).getStatusCode())
				.isEqualTo(HttpStatus.NOT_FOUND);
	}

	@Test
	void addResultsForAClassNotifiesEachStudent() {
		SchoolClass c = new SchoolClass();
		Object examId = c.createExam("Term 1", List.of(c.linked())).get("id");
		// An empty data list is still accepted with 201 but returns no body.
		Map<String, Object> noMarks = Map.of("examId", examId, "schoolId", c.schoolId, "data", List.of());
		ResponseEntity<Map> none = call(HttpMethod.POST, "/api/v1/exam/results", c.admin, noMarks, Map.class);
		assertThat(none.getStatusCode()).isEqualTo(HttpStatus.CREATED);
		assertThat(none.getBody()).isNull();
		ResponseEntity<Map> saved = c.addResults(examId, "80", "70");
		assertThat(saved.getStatusCode()).isEqualTo(HttpStatus.CREATED);
		// The saved body echoes each student's marks and the subjectsMarks map as they were sent.
		assertThat(marksOf(saved.getBody(), c.asha.get("id"))).isEqualTo(Map.of("" + c.maths, "80", "" + c.science, "40"));
		assertThat(marksOf(saved.getBody(), c.ravi.get("id"))).isEqualTo(Map.of("" + c.maths, "70", "" + c.science, "30"));
		assertThat(saved.getBody().get("subjectsMarks")).isEqualTo(Map.of("" + c.maths, List.of("100", "35"), "" + c.science, List.of("50", "18")));
		// Ravi gets a separate results notice for each of the exam's two subjects.
		assertThat(notifications(c.ravi)).extracting(n -> n.get("data").toString())
				.anySatisfy(d -> assertThat(d).contains("Exam results has been created the subject: Maths"))
				.anySatisfy(d -> assertThat(d).contains("Exam results has been created the subject: Science"));
	}

	@Test
	void updateOneStudentsMarks() {
		SchoolClass c = new SchoolClass();
		Object examId = c.createExam("Term 1", List.of(c.linked())).get("id");
		c.addResults(examId, "80", "70");
		// The body keys marks by subject id. The "999999" key matches no subject of the exam and
		// must not appear among Ravi's marks. Asha's row, read back afterwards, keeps her original
		// marks.
		Map<?, ?> updated = call(HttpMethod.PUT, "/api/v1/exam/results/" + c.ravi.get("id") + "/" + examId, c.admin,
				Map.of("" + c.maths, "75", "" + c.science, "45", "999999", "10"), Map.class).getBody();
		assertThat(marksOf(updated, c.ravi.get("id"))).isEqualTo(Map.of("" + c.maths, "75", "" + c.science, "45"));
		assertThat(notifications(c.ravi)).anySatisfy(n -> assertThat(n.get("data").toString()).contains("has been updated"));
		Map<?, ?> unit = call(HttpMethod.GET, "/api/v1/exam/results/unit?examId=" + examId + "&" + c.resultsQuery(), c.admin,
				null, Map.class).getBody();
		assertThat(marksOf(unit, c.asha.get("id"))).isEqualTo(Map.of("" + c.maths, "80", "" + c.science, "40"));
	}

	@Test
	void resultsOfAClass() {
		SchoolClass c = new SchoolClass();
		Object examId = c.createExam("Term 1", List.of(c.linked())).get("id");
		Object otherExam = c.createExam("Term 2", List.of(c.linked())).get("id");
		c.addResults(examId, "80", "70");
		// Results of a second exam for the same class must not leak into the first exam's unit
		// read.
		c.addResults(otherExam, "10", "20");
		Map<?, ?> unit = call(HttpMethod.GET, "/api/v1/exam/results/unit?examId=" + examId + "&" + c.resultsQuery(), c.admin,
				null, Map.class).getBody();
		assertThat(id(unit.get("examId"))).isEqualTo(id(examId));
		assertThat((List<?>) unit.get("data")).hasSize(2);
		assertThat(marksOf(unit, c.asha.get("id"))).isEqualTo(Map.of("" + c.maths, "80", "" + c.science, "40"));
		assertThat(marksOf(unit, c.ravi.get("id"))).isEqualTo(Map.of("" + c.maths, "70", "" + c.science, "30"));
	}

	@Test
	void resultsOfASubject() {
		SchoolClass c = new SchoolClass();
		Object examId = c.createExam("Term 1", List.of(c.linked())).get("id");
		c.addResults(examId, "80", "70");
		// subjectCd narrows both subjectsMarks and every student's marks to Maths alone.
		Map<?, ?> maths = call(HttpMethod.GET, "/api/v1/exam/results/subject?examId=" + examId + "&subjectCd=" + c.maths + "&"
				+ c.resultsQuery(), c.admin, null, Map.class).getBody();
		assertThat(maths.get("subjectsMarks")).isEqualTo(Map.of("" + c.maths, List.of("100", "35")));
		assertThat(marksOf(maths, c.asha.get("id"))).isEqualTo(Map.of("" + c.maths, "80"));
		assertThat(marksOf(maths, c.ravi.get("id"))).isEqualTo(Map.of("" + c.maths, "70"));
	}

	@Test
	void resultsOfAStudentCarryTheirRank() {
		SchoolClass c = new SchoolClass();
		Object examId = c.createExam("Term 1", List.of(c.linked())).get("id");
		// Asha totals 80 + 40 = 120 and Ravi 95 + 30 = 125, so Asha ranks 2.
		c.addResults(examId, "80", "95");
		String asha = login(c.asha.get("username").toString(), "secret").get("authToken").toString();
		List<Map<String, Object>> results = call(HttpMethod.GET, "/api/v1/exam/results/student?schoolId=" + c.schoolId
				+ "&academicYear=2026-27&studentId=" + c.asha.get("id"), asha, null, List.class).getBody();
		// Asha gets one entry per subject. Each holds only her own row, carries the same rank and
		// shows her marks for that one subject.
		assertThat(results).hasSize(2).allSatisfy(r -> {
			assertThat(r.get("rank")).isEqualTo(2);
			assertThat(((List<Map<String, Object>>) r.get("data"))).singleElement()
					.satisfies(row -> assertThat(id(row.get("studentId"))).isEqualTo(id(c.asha.get("id"))));
		});
		assertThat(results).extracting(r -> marksOf(r, c.asha.get("id")))
				.containsExactlyInAnyOrder(Map.of("" + c.maths, "80"), Map.of("" + c.science, "40"));
	}

	@Test
	void deleteAStudentsResults() {
		SchoolClass c = new SchoolClass();
		Object examId = c.createExam("Term 1", List.of(c.linked())).get("id");
		c.addResults(examId, "80", "70");
		// The path takes schoolId, examId and then studentId, in that order.
		assertThat(call(HttpMethod.DELETE, "/api/v1/exam/results/" + c.schoolId + "/" + examId + "/" + c.ravi.get("id"),
				c.admin, null, String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
		Map<?, ?> unit = call(HttpMethod.GET, "/api/v1/exam/results/unit?examId=" + examId + "&" + c.resultsQuery(), c.admin,
				null, Map.class).getBody();
		assertThat((List<Map<String, Object>>) unit.get("data")).extracting(row -> id(row.get("studentId")))
				.containsExactly(id(c.asha.get("id")));
	}

	@Test
	void rankOrdersByTotalMarksAndIsMinusOneWithoutResults() {
		SchoolClass c = new SchoolClass();
		Object examId = c.createExam("Term 1", List.of(c.linked())).get("id");
		// Asha: AB (counts 0) + 40; Ravi: a decimal 10.5 + 30, which puts him first
		c.addResults(examId, "AB", "10.5");
		// Mira joins after the results were saved, so she has none and her rank is -1.
		Map<?, ?> third = addStudent(c.admin, c.schoolId, c.standardId, c.sectionId, "Mira");
		String url = "/api/v1/exam/rank?examId=" + examId + "&studentId=";
		assertThat(call(HttpMethod.GET, url + c.ravi.get("id"), c.admin, null, Integer.class).getBody()).isEqualTo(1);
		assertThat(call(HttpMethod.GET, url + c.asha.get("id"), c.admin, null, Integer.class).getBody()).isEqualTo(2);
		assertThat(call(HttpMethod.GET, url + third.get("id"), c.admin, null, Integer.class).getBody()).isEqualTo(-1);
	}
}
