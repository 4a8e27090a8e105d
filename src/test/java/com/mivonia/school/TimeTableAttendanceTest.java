/*
 * Tests class timetables and student attendance for one class. @BeforeEach rebuilds the fixture
 * before every test: a new school, a class teacher Kiran who also holds a login token, a second
 * staff member Mala, one section and class, and two students, Ann logged in as well. The fields
 * hold those ids and tokens so the helpers and tests share them. Timetable helpers build a request
 * body of two time slots with three periods and read back the first period's subject. Attendance
 * helpers build one sheet per session, fetch a month and turn a record's student list into a
 * status map; notices, from the base class, counts a user's notifications of a type.
 */
package com.mivonia.school;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class TimeTableAttendanceTest extends ApiTestBase {

	/**
	 * Kept as read from the create response and put into URLs and bodies as is; the other ids are
	 * Longs.
	 */
	private Object schoolId;
	private String admin;
	private Long teacher;
	private Long otherStaff;
	private String teacherToken;
	private Long sectionId;
	private Long standardId;
	private Long ann;
	private Long ben;
	private String annToken;

	/** A school with a class (class teacher, another staff member, two students). */
	@BeforeEach
	void makeClass() {
		// A new school and new users for each test mean notification counts only ever see this
		// test's actions.
		Map<?, ?> school = createSchool(superAdminToken(), "Tara", "Nair");
		schoolId = school.get("id");
		admin = adminToken(school);
		Map<?, ?> staff = addStaff(admin, schoolId, "Kiran");
		teacher = longId(staff);
		teacherToken = login(staff.get("username").toString(), "secret").get("authToken").toString();
		otherStaff = longId(addStaff(admin, schoolId, "Mala"));
		sectionId = createSection(admin, schoolId, "A");
		// Class "5" in section A, with Kiran as class teacher.
		standardId = createStandard(admin, schoolId, "5", sectionId, teacher);
		Map<?, ?> student = addStudent(admin, schoolId, standardId, sectionId, "Ann");
		ann = longId(student);
		annToken = login(student.get("username").toString(), "secret").get("authToken").toString();
		ben = longId(addStudent(admin, schoolId, standardId, sectionId, "Ben"));
	}

	// ---- timetable

	private Map<String, Object> timetable(String mondaySubject) {
		// Kiran teaches Monday's first period and Tuesday's second (Maths); Mala teaches Art on
		// Tuesday in the first slot. The Monday subject is a parameter so that add and update can
		// be told apart.
		Map<String, Object> period1 = Map.of("day", "Monday", "subjectInfo", Map.of("name", mondaySubject),
				"staffInfo", Map.of("staffId", teacher));
		Map<String, Object> period2 = Map.of("day", "Tuesday", "subjectInfo", Map.of("name", "Art"),
				"staffInfo", Map.of("staffId", otherStaff));
		Map<String, Object> period3 = Map.of("day", "Tuesday", "subjectInfo", Map.of("name", "Maths"),
				"staffInfo", Map.of("staffId", teacher));
		return Map.of("schoolId", schoolId, "standardId", standardId, "sectionId", sectionId, "academicYear",
				"2026-27", "timetable", List.of(
						Map.of("fromTime", "09:00", "toTime", "09:45", "periods", List.of(period1, period2)),
						Map.of("fromTime", "10:00", "toTime", "10:45", "periods", List.of(period3))));
	}

	private String timetableUrl() {
		// A timetable is keyed by school, class, section and academic year.
		return "/api/v1/timetable?schoolId=" + schoolId + "&standardId=" + standardId + "&sectionId=" + sectionId
				+ "&academicYear=2026-27";
	}

	private static Object firstPeriodSubject(Map<?, ?> timetable) {
		// Walks timetable, first slot, its first period, subjectInfo, name; a body of any other
		// shape throws and fails the test.
		Map<?, ?> slot = (Map<?, ?>) ((List<?>) timetable.get("timetable")).get(0);
		return ((Map<?, ?>) ((Map<?, ?>) ((List<?>) slot.get("periods")).get(0)).get("subjectInfo")).get("name");
	}

	@Test
	void addTimetableAndReadItBackNotifiesClassAndTeacher() {
		// The POST answers 200, not 201, and echoes the stored timetable.
		ResponseEntity<Map> added = call(HttpMethod.POST, "/api/v1/timetable", admin, timetable("English"), Map.class);
		assertThat(added.getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(firstPeriodSubject(added.getBody())).isEqualTo("English");

		// Read under Ann's token, so a student may read her own class's timetable.
		Map<?, ?> read = call(HttpMethod.GET, timetableUrl(), annToken, null, Map.class).getBody();
		assertThat(read.get("standardId")).isEqualTo(standardId.intValue());
		assertThat((List<?>) read.get("timetable")).hasSize(2);
		assertThat(firstPeriodSubject(read)).isEqualTo("English");
		// Both students and the class teacher each get exactly one ADD_TIME_TABLE notice; Mala,
		// who also teaches a period, is not checked.
		for (Long user : List.of(ann, ben, teacher)) {
			assertThat(notices(user, "ADD_TIME_TABLE")).as("user " + user).hasSize(1);
		}
	}

	@Test
	void updateTimetableNotifiesClassAndTeacher() {
		call(HttpMethod.POST, "/api/v1/timetable", admin, timetable("English"), Map.class);
		// The PUT replaces the timetable, so the first period now reads Hindi.
		ResponseEntity<Map> updated = call(HttpMethod.PUT, "/api/v1/timetable", admin, timetable("Hindi"), Map.class);
		assertThat(updated.getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(firstPeriodSubject(call(HttpMethod.GET, timetableUrl(), admin, null, Map.class).getBody()))
				.isEqualTo("Hindi");
		for (Long user : List.of(ann, ben, teacher)) {
			assertThat(notices(user, "UPDATE_TIME_TABLE")).as("user " + user).hasSize(1);
		}
	}

	@Test
	void staffMemberReadsTheirPeriodsForADay() {
		call(HttpMethod.POST, "/api/v1/timetable", admin, timetable("English"), Map.class);
		// Lists one staff member's periods, optionally for one day.
		String url = "/api/v1/timetable/staff?schoolId=" + schoolId + "&staffId=" + teacher;
		// "tuesday" in lowercase still matches Tuesday; of Tuesday's two periods only the 10:00
		// Maths one is Kiran's.
		List<Map<String, Object>> tuesday = call(HttpMethod.GET, url + "&day=tuesday", teacherToken, null, List.class)
				.getBody();
		assertThat(tuesday).singleElement().satisfies(p -> {
			assertThat(p).containsEntry("fromTime", "10:00").containsEntry("day", "Tuesday")
					.containsEntry("sectionId", sectionId.intValue());
			assertThat(p.get("subjectInfo")).isEqualTo(Map.of("name", "Maths"));
		});
		// With no day given, both of Kiran's periods come back.
		assertThat(call(HttpMethod.GET, url, teacherToken, null, List.class).getBody()).hasSize(2);
	}

	@Test
	void timetableMistakesAreRefused() {
		// Updating a timetable that was never added gives 404.
		ResponseEntity<String> missing = call(HttpMethod.PUT, "/api/v1/timetable", admin, timetable("Hindi"),
				String.class);
		assertThat(missing.getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
		// Another school's admin may not read this timetable.
		String otherAdmin = adminToken(createSchool(superAdminToken(), "Uma", "Das"));
		assertThat(call(HttpMethod.GET, timetableUrl(), otherAdmin, null, String.class).getStatusCode())
				.isEqualTo(HttpStatus.FORBIDDEN);
		// The class teacher may not add a timetable; only the admin's POST succeeds in these
		// tests.
		assertThat(call(HttpMethod.POST, "/api/v1/timetable", teacherToken, timetable("Hindi"), String.class)
				.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
	}

	// ---- attendance

	private Map<String, Object> sheet(String session, Map<Long, Boolean> present) {
		// Student ids go as strings and statuses as booleans; Map.of has no fixed order, so
		// statuses() compares records as maps.
		List<Map<String, Object>> students = present.entrySet().stream()
				.map(e -> Map.<String, Object>of("studentId", e.getKey().toString(), "sessionStatus", e.getValue()))
				.toList();
		return Map.of("schoolId", schoolId, "standardId", standardId, "sectionId", sectionId, "date", "2026-06-03",
				"session", session, "teacherId", teacher.toString(), "studentList", students);
	}

	private List<Map<String, Object>> month(String token, Long studentId) {
		// The month is given as two-digit month, a dash and the year; studentId is added only when
		// not null.
		String url = "/api/v1/attendance/student?schoolId=" + schoolId + "&standardId=" + standardId + "&sectionId="
				+ sectionId + "&month=06-2026" + (studentId == null ? "" : "&studentId=" + studentId);
		return call(HttpMethod.GET, url, token, null, List.class).getBody();
	}

	private static Map<Object, Object> statuses(Map<String, Object> record) {
		// Keys are the studentId strings as returned, values the booleans sent.
		Map<Object, Object> statuses = new HashMap<>();
		((List<Map<?, ?>>) record.get("studentList")).forEach(s -> statuses.put(s.get("studentId"), s.get("sessionStatus")));
		return statuses;
	}

	private ResponseEntity<String> saveSheets(String token) {
		// One POST carries two sheets for the same day: AM with Ann present and Ben absent, PM
		// with both present.
		return call(HttpMethod.POST, "/api/v1/attendance/student", token,
				List.of(sheet("AM", Map.of(ann, true, ben, false)), sheet("PM", Map.of(ann, true, ben, true))),
				String.class);
	}

	@Test
	void saveAttendanceListAndReadTheMonth() {
		// Saving answers 201, and the month holds one record per session, so two.
		assertThat(saveSheets(admin).getStatusCode()).isEqualTo(HttpStatus.CREATED);
		List<Map<String, Object>> all = month(admin, null);
		assertThat(all).hasSize(2);
		Map<String, Object> am = all.stream().filter(r -> "AM".equals(r.get("session"))).findFirst().orElseThrow();
		// academicYearId holds the active year's name and teacherId the teacher's id as a string.
		assertThat(am).containsEntry("academicYearId", "2026-27").containsEntry("teacherId", teacher.toString());
		assertThat(statuses(am)).isEqualTo(Map.of(ann.toString(), true, ben.toString(), false));
		// Ann gets one ADD_ATTENDANCE notice per sheet, so two.
		assertThat(notices(ann, "ADD_ATTENDANCE")).hasSize(2);

		List<Map<String, Object>> own = month(annToken, ann);
		// Asking for her own id, Ann sees both records, each cut down to her own entry.
		assertThat(own).hasSize(2).allSatisfy(r -> assertThat(statuses(r)).isEqualTo(Map.of(ann.toString(), true)));
	}

	@Test
	void updateOneAttendanceRecordKeepsItsTeacher() {
		saveSheets(admin);
		// The PUT replaces the one AM sheet matched by school, class, section, date and session,
		// and swaps the statuses.
		ResponseEntity<Map> updated = call(HttpMethod.PUT, "/api/v1/attendance/student", admin,
				sheet("AM", Map.of(ann, false, ben, true)), Map.class);
		assertThat(updated.getStatusCode()).isEqualTo(HttpStatus.OK);
		// The record keeps the teacher sent with it, also set on every student entry.
		assertThat(updated.getBody().get("teacherId")).isEqualTo(teacher.toString());
		Map<String, Object> am = month(admin, null).stream().filter(r -> "AM".equals(r.get("session"))).findFirst()
				.orElseThrow();
		assertThat(statuses(am)).isEqualTo(Map.of(ann.toString(), false, ben.toString(), true));
		assertThat((List<Map<?, ?>>) am.get("studentList")).allSatisfy(s ->
				assertThat(s.get("teacherId")).isEqualTo(teacher.toString()));
		// Ben gets exactly one UPDATE_ATTENDANCE notice for the changed sheet.
		assertThat(notices(ben, "UPDATE_ATTENDANCE")).hasSize(1);
	}

	@Test
	void deleteSomeStudentsThenTheWholeRecord() {
		saveSheets(admin);
		// These fields pick one sheet; a studentList takes only those students off it, and leaving
		// it out deletes the whole record.
		Map<String, Object> key = Map.of("schoolId", schoolId, "standardId", standardId, "sectionId", sectionId,
				"date", "2026-06-03", "session", "AM");
		Map<String, Object> some = new HashMap<>(key);
		some.put("studentList", List.of(ben.toString()));
		assertThat(call(HttpMethod.DELETE, "/api/v1/attendance/student", admin, some, String.class).getStatusCode())
				.isEqualTo(HttpStatus.OK);
		Map<String, Object> am = month(admin, null).stream().filter(r -> "AM".equals(r.get("session"))).findFirst()
				.orElseThrow();
		assertThat(statuses(am)).isEqualTo(Map.of(ann.toString(), true));
		// taking the last student off leaves an empty sheet, and the month still reads
		some.put("studentList", List.of(ann.toString()));
		call(HttpMethod.DELETE, "/api/v1/attendance/student", admin, some, String.class);
		// The AM record stays with an empty student list, so the month still has two records.
		assertThat(month(admin, null)).hasSize(2).anySatisfy(r -> assertThat(r.get("studentList")).isEqualTo(List.of()));

		// Without a studentList the AM record itself goes, leaving only PM.
		assertThat(call(HttpMethod.DELETE, "/api/v1/attendance/student", admin, key, String.class).getStatusCode())
				.isEqualTo(HttpStatus.OK);
		assertThat(month(admin, null)).singleElement().satisfies(r -> assertThat(r.get("session")).isEqualTo("PM"));
	}

	@Test
	void attendanceMistakesAreRefused() {
		// The class teacher's token may not save attendance.
		assertThat(saveSheets(teacherToken).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		String url = "/api/v1/attendance/student?schoolId=" + schoolId + "&standardId=" + standardId + "&sectionId="
				+ sectionId + "&month=06-2026&studentId=" + ben;
		// Ann may not read Ben's attendance, even in her own class.
		assertThat(call(HttpMethod.GET, url, annToken, null, String.class).getStatusCode())
				.isEqualTo(HttpStatus.FORBIDDEN);
	}
}
