/*
 * Drives sections, classes (called standards), class enrolment and subjects over HTTP for fresh
 * schools. Each test makes its own school and admin, then makes staff, sections and classes
 * through the base helpers before exercising one area. Checks include listings, 404 for unknown
 * ids and 403 for users of the wrong school or role. One test writes an exam row straight into the
 * database so that the subject delete check has a reference to find. Numeric ids are compared as
 * ints, because the decoded JSON maps hold small numbers that way.
 */
package com.mivonia.school;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class ClassSubjectTest extends ApiTestBase {

	/**
	 * Finds one class in a decoded listing by id; the (int) cast expects each standardId to have
	 * been decoded as an Integer, so a Long 42 matches an entry of 42. A missing id throws from
	 * orElseThrow, which fails the test.
	 */
	private Map<?, ?> standard(List<?> standards, Long standardId) {
		return (Map<?, ?>) standards.stream().filter(s -> standardId.intValue() == (int) ((Map<?, ?>) s)
				.get("standardId")).findFirst().orElseThrow();
	}

	@Test
	void sectionsAreCreatedUpdatedAndListed() {
		String superToken = superAdminToken();
		Map<?, ?> school = createSchool(superToken, "Arti", "Shah");
		Object id = school.get("id");
		String token = adminToken(school);
		Long a = createSection(token, id, "A");
		createSection(token, id, "B");
		ResponseEntity<Map> updated = call(HttpMethod.PUT, "/api/v1/section", token,
				Map.of("sectionId", a, "schoolId", id, "name", "A1", "sectionIcon", "star"), Map.class);
		// The id is compared as a.intValue(), because the answer map holds the number as an
		// Integer and an Integer never equals a Long.
		assertThat(map(updated.getBody())).containsEntry("name", "A1").containsEntry("sectionId", a.intValue());
		List<?> sections = call(HttpMethod.GET, "/api/v1/section/" + id, token, null, List.class).getBody();
		assertThat(field(sections, "name")).containsExactlyInAnyOrder("A1", "B");
		// An update with an unknown sectionId of -1 must answer 404.
		assertThat(call(HttpMethod.PUT, "/api/v1/section", token, Map.of("sectionId", -1, "schoolId", id, "name", "Z"),
				String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
		// The second school's admin is refused a POST for the first school's id with 403.
		String otherToken = adminToken(createSchool(superToken, "Bela", "Shah"));
		assertThat(call(HttpMethod.POST, "/api/v1/section", otherToken, Map.of("schoolId", id, "name", "C"),
				String.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
	}

	@Test
	void standardsAreCreatedUpdatedAndListedWithTheirSections() {
		Map<?, ?> school = createSchool(superAdminToken(), "Chetan", "Shah");
		Object id = school.get("id");
		String token = adminToken(school);
		Long tina = longId(addStaff(token, id, "Tina"));
		Long uma = longId(addStaff(token, id, "Uma"));
		Long a = createSection(token, id, "A");
		Long b = createSection(token, id, "B");
		Map<?, ?> created = call(HttpMethod.POST, "/api/v1/standard", token, Map.of("schoolId", id, "name", "One",
				"linkedSections", List.of(Map.of("sectionId", a, "staffId", tina), Map.of("sectionId", b, "staffId",
						uma))), Map.class).getBody();
		Long one = ((Number) created.get("standardId")).longValue();
		Long two = createStandard(token, id, "Two", b, tina);
		// The update sends only section A with Uma. The listing below must still show both A and B
		// for class One, and must show Uma as the staff member of every link, while class Two
		// keeps Tina.
		ResponseEntity<Map> updated = call(HttpMethod.PUT, "/api/v1/standard/update", token, Map.of("standardId", one,
				"schoolId", id, "name", "First", "linkedSections", List.of(Map.of("sectionId", a, "staffId", uma))),
				Map.class);
		assertThat(map(updated.getBody())).containsEntry("name", "First");
		List<?> standards = call(HttpMethod.GET, "/api/v1/standard/" + id, token, null, List.class).getBody();
		assertThat(field(standards, "name")).containsExactlyInAnyOrder("First", "Two");
		List<?> linked = (List<?>) standard(standards, one).get("linkedSections");
		assertThat(field(linked, "sectionId")).containsExactlyInAnyOrder(a.intValue(), b.intValue());
		assertThat(field(linked, "staffId")).containsOnly(uma.intValue());
		assertThat(field((List<?>) standard(standards, two).get("linkedSections"), "staffId"))
				.containsExactly(tina.intValue());
		// Updating a class that does not exist must answer 404.
		assertThat(call(HttpMethod.PUT, "/api/v1/standard/update", token, Map.of("standardId", -1, "schoolId", id,
				"name", "Z"), String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
	}

	@Test
	void classTeacherAddsStudentToOwnSectionOnly() {
		Map<?, ?> school = createSchool(superAdminToken(), "Dinesh", "Shah");
		Object id = school.get("id");
		String token = adminToken(school);
		Long tina = longId(addStaff(token, id, "Tina"));
		Long uma = longId(addStaff(token, id, "Uma"));
		Long a = createSection(token, id, "A");
		Long b = createSection(token, id, "B");
		Long one = createStandard(token, id, "One", a, tina);
		// After this update class One has section A under Tina and section B under Uma, which is
		// what the two enrolment attempts below rely on.
		call(HttpMethod.PUT, "/api/v1/standard/update", token, Map.of("standardId", one, "schoolId", id, "name", "One",
				"linkedSections", List.of(Map.of("sectionId", b, "staffId", uma))), Map.class);
		// Ravi is created with no class or section, so the enrolments below are the only ones he
		// gets.
		Long ravi = longId(call(HttpMethod.POST, "/api/v1/student", token, Map.of("schoolId", id, "firstName", "Ravi",
				"lastName", "Student", "password", "secret"), Map.class).getBody());
		addStudent(token, id, one, b, "Sita");
		// Staff usernames follow the same pattern as admins: lower-case first and last name, then
		// "@" and the school id; addStaff always uses "Staff" as the last name.
		String tinaToken = login("tina.staff@" + id, "secret").get("authToken").toString();
		// The enrolment key combines student, academic year and school, and the roll number
		// travels beside it.
		Map<String, Object> toA = Map.of("id", Map.of("studentId", ravi, "academicYear", "2026-27", "schoolId", id),
				"rollNo", "7", "sectionId", a, "standardId", one);
		ResponseEntity<Map> added = call(HttpMethod.POST, "/api/v1/section/" + a + "/add/student", tinaToken, toA,
				Map.class);
		assertThat(added.getStatusCode()).isEqualTo(HttpStatus.CREATED);
		assertThat(map(added.getBody())).containsEntry("rollNo", "7");
		Map<String, Object> toB = Map.of("id", Map.of("studentId", ravi, "academicYear", "2026-27", "schoolId", id),
				"rollNo", "8", "sectionId", b, "standardId", one);
		// Tina is the class teacher of section A only, so enrolling Ravi in section B, whose
		// teacher is Uma, must answer 403.
		assertThat(call(HttpMethod.POST, "/api/v1/section/" + b + "/add/student", tinaToken, toB, String.class)
				.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		// The user listing is filtered by role, school, class and section; Sita, who is in B, must
		// not appear.
		List<?> inA = call(HttpMethod.GET, "/api/v1/users?role=student&schoolId=" + id + "&standardId=" + one
				+ "&sectionId=" + a, token, null, List.class).getBody();
		assertThat(field(inA, "id")).containsExactly(ravi.intValue());
		// In this listing, registrationNumber carries the roll number of the enrolment ("7"), not
		// a registration number given when the student was made.
		assertThat(field(inA, "registrationNumber")).containsExactly("7");
	}

	@Test
	void subjectsAreAddedListedCheckedAndDeleted() {
		Map<?, ?> school = createSchool(superAdminToken(), "Esha", "Shah");
		Object id = school.get("id");
		String token = adminToken(school);
		Long tina = longId(addStaff(token, id, "Tina"));
		Long a = createSection(token, id, "A");
		Long b = createSection(token, id, "B");
		Long one = createStandard(token, id, "One", a, tina);
		Long two = createStandard(token, id, "Two", b, tina);
		Map<?, ?> maths = call(HttpMethod.POST, "/api/v1/subject", token, Map.of("schoolId", id, "standardId", one,
				"sectionId", a, "subjectName", "Maths", "subjectStaffId", tina), Map.class).getBody();
		Long mathsId = ((Number) maths.get("subjectId")).longValue();
		assertThat(map(maths)).containsEntry("academicYear", "2026-27").containsEntry("subjectStaffId", tina.intValue());
		// Passing the existing subjectId links the same Maths subject to class Two, section B,
		// without creating a second subject, so the school-wide list below still names Maths only
		// once.
		call(HttpMethod.POST, "/api/v1/subject", token, Map.of("schoolId", id, "standardId", two, "sectionId", b,
				"subjectId", mathsId, "subjectName", "Maths"), Map.class);
		call(HttpMethod.POST, "/api/v1/subject", token, Map.of("schoolId", id, "standardId", one, "sectionId", a,
				"subjectName", "Art"), Map.class);
		String list = "/api/v1/subject?schoolId=" + id;
		assertThat(field(call(HttpMethod.GET, list, token, null, List.class).getBody(), "subjectName"))
				.containsExactlyInAnyOrder("Maths", "Art");
		String ofOne = list + "&standardId=" + one + "&sectionId=" + a;
		assertThat(field(call(HttpMethod.GET, ofOne, token, null, List.class).getBody(), "subjectName"))
				.containsExactlyInAnyOrder("Maths", "Art");
		// an exam of class One (section A) uses Maths
		jdbc.update("INSERT INTO commonschooladm.exam_schedule (exam_name, school_id, academic_year, subjects, "
				+ "linked_class_sections) VALUES ('Unit 1', ?, '2026-27', ?, ?)", ((Number) id).longValue(),
				"[{\"subjectId\":" + mathsId + ",\"subjectName\":\"Maths\"}]",
				"[{\"standardId\":\"" + one + "\",\"sectionId\":\"" + a + "\"}]");
		// The delete check returns canBeHardDeleted false for class One, section A, because the
		// inserted exam lists Maths for that pair. It returns true for Two and B, which no exam
		// names.
		String check = "/api/v1/subject/checkDeleteAction?schoolId=" + id + "&subjectId=" + mathsId;
		assertThat(call(HttpMethod.GET, check + "&standardId=" + one + "&sectionId=" + a, token, null, Map.class)
				.getBody()).containsEntry("canBeHardDeleted", false);
		assertThat(call(HttpMethod.GET, check + "&standardId=" + two + "&sectionId=" + b, token, null, Map.class)
				.getBody()).containsEntry("canBeHardDeleted", true);
		// The subject is removed only for class Two, section B in 2026-27; that pair's list must
		// then be empty, while One and A keep Maths.
		call(HttpMethod.DELETE, "/api/v1/subject?schoolId=" + id + "&standardId=" + two + "&sectionId=" + b
				+ "&subjectId=" + mathsId + "&academicYear=2026-27", token, null, String.class);
		assertThat(call(HttpMethod.GET, list + "&standardId=" + two + "&sectionId=" + b, token, null, List.class)
				.getBody()).isEmpty();
		// a student may not add subjects
		addStudent(token, id, one, a, "Ravi");
		// The student added just before signs in as "ravi.student@" plus the school id, built from
		// the first name and the fixed last name "Student".
		String studentToken = login("ravi.student@" + id, "secret").get("authToken").toString();
		assertThat(call(HttpMethod.POST, "/api/v1/subject", studentToken, Map.of("schoolId", id, "subjectName", "X"),
				String.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		// an active subject is listed for the school as active
		call(HttpMethod.POST, "/api/v1/subject", token, Map.of("schoolId", id, "standardId", one, "sectionId", a,
				"subjectName", "Music", "active", true), Map.class);
		// Only the Music entry is picked out of the school-wide list, and it must carry active
		// true, as it was sent.
		assertThat(call(HttpMethod.GET, list, token, null, List.class).getBody()).filteredOn(s -> "Music".equals(map(s).get("subjectName")))
				.singleElement().satisfies(s -> assertThat(map(s)).containsEntry("active", true));
	}
}
