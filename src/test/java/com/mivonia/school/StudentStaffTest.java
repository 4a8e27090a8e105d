/*
 * Tests student and staff management through the API: adding, updating, listing by role, paged v2
 * listings, number checks, soft and hard deletion, and refusals for admins of other schools. The
 * inner School class builds the shared fixture for one test and offers shortcuts for adding
 * students and for GET calls under its admin token. Each test makes its own School, so listings
 * and counts see only users of that test. Where a second school is needed, another School is built
 * and only its admin token is used.
 */
package com.mivonia.school;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class StudentStaffTest extends ApiTestBase {

	/** A school with its admin, a class teacher and two classes: One (section A) and Two (section B). */
	private class School {
		/**
		 * The school id as read from the create response; it goes into URLs and bodies as is.
		 */
		final Object id;
		final String token;
		/**
		 * teacher is the staff id of Tina, class teacher of both classes; one and two are class
		 * ids, One placed in sectionA and Two in sectionB.
		 */
		final Long teacher, sectionA, sectionB, one, two;

		School(String adminFirstName) {
			// The admin's last name is Head; staff listings count this admin too, so "Hari" shows
			// up among staff further down.
			Map<?, ?> school = createSchool(superAdminToken(), adminFirstName, "Head");
			id = school.get("id");
			token = adminToken(school);
			// Tina is added before the classes, since createStandard takes the class teacher's id.
			teacher = longId(addStaff(token, id, "Tina"));
			sectionA = createSection(token, id, "A");
			sectionB = createSection(token, id, "B");
			// Sections must exist before the classes that use them.
			one = createStandard(token, id, "One", sectionA, teacher);
			two = createStandard(token, id, "Two", sectionB, teacher);
		}

		Long student(Long standard, Long section, String firstName) {
			// Adds a student to the given class and section and returns the new id as a Long.
			return longId(addStudent(token, id, standard, section, firstName));
		}

		Long unplacedStudent(String firstName) {
			// A student with no class or section: school-wide listings include it and class
			// listings do not; it is the kind that can be hard deleted.
			return longId(call(HttpMethod.POST, "/api/v1/student", token, Map.of("schoolId", id, "firstName",
					firstName, "lastName", "Student", "password", "secret"), Map.class).getBody());
		}

		<T> T get(String url, Class<T> type) {
			// GET under the admin token, returning only the body; status is not checked, so tests
			// checking a refusal use call directly.
			return call(HttpMethod.GET, url, token, null, type).getBody();
		}
	}

	@Test
	void usersByRoleListStudentsOfClassOrSchoolAndStaff() {
		School s = new School("Hari");
		Long asha = s.student(s.one, s.sectionA, "Asha");
		Long bina = s.student(s.one, s.sectionA, "Bina");
		Long chitra = s.student(s.two, s.sectionB, "Chitra");
		Long dev = s.unplacedStudent("Dev");
		// Only One/A students come back: Chitra, in Two/B, and the unplaced Dev are left out.
		List<?> ofClass = s.get("/api/v1/users?role=student&schoolId=" + s.id + "&standardId=" + s.one
				+ "&sectionId=" + s.sectionA, List.class);
		assertThat(field(ofClass, "id")).containsExactlyInAnyOrder(asha.intValue(), bina.intValue());
		assertThat(field(ofClass, "sectionId")).containsOnly(s.sectionA.intValue());
		// The school-wide listing includes the unplaced Dev.
		List<?> all = s.get("/api/v1/users?role=student&schoolId=" + s.id, List.class);
		assertThat(field(all, "id")).containsExactlyInAnyOrder(asha.intValue(), bina.intValue(), chitra.intValue(),
				dev.intValue());
		List<?> staff = s.get("/api/v1/users?role=staff&schoolId=" + s.id, List.class);
		// The staff role lists the admin Hari as well as Tina.
		assertThat(field(staff, "firstName")).containsExactlyInAnyOrder("Hari", "Tina");
		// Any role other than student or staff, here parent, gets 400.
		assertThat(call(HttpMethod.GET, "/api/v1/users?role=parent&schoolId=" + s.id, s.token, null, String.class)
				.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
	}

	@Test
	void studentsAreAddedUpdatedListedAndTheirNumbersChecked() {
		School s = new School("Gita");
		Map<?, ?> added = addStudent(s.token, s.id, s.one, s.sectionA, "Ria");
		// The username is first and last name lowercased with a dot, then "@" and the school id.
		assertThat(map(added)).containsEntry("username", "ria.student@" + s.id)
				.containsEntry("sectionId", s.sectionA.intValue()).containsEntry("active", true);
		// A second Ria with the same name gets "2" added to the username, ria.student2, rather
		// than clashing.
		assertThat(addStudent(s.token, s.id, s.one, s.sectionA, "Ria").get("username"))
				.isEqualTo("ria.student2@" + s.id);
		// The PATCH moves Ria, renamed Riya, to class Two in section B; lastName is not sent and
		// comes back unchanged.
		ResponseEntity<Map> updated = call(HttpMethod.PATCH, "/api/v1/student", s.token, Map.of("id", added.get("id"),
				"schoolId", s.id, "firstName", "Riya", "standardId", s.two, "sectionId", s.sectionB), Map.class);
		assertThat(map(updated.getBody())).containsEntry("firstName", "Riya").containsEntry("lastName", "Student")
				.containsEntry("standardId", s.two.intValue());
		// the new class keeps the stored registration number as the roll number
		assertThat(field(s.get("/api/v1/users?role=student&schoolId=" + s.id + "&standardId=" + s.two
				+ "&sectionId=" + s.sectionB, List.class), "registrationNumber"))
				.containsExactly(added.get("registrationNumber"));
		// The school-wide list shows both students in their current sections, so the moved one
		// reports B.
		List<?> students = s.get("/api/v1/student/" + s.id + "/students", List.class);
		assertThat(field(students, "firstName")).containsExactlyInAnyOrder("Riya", "Ria");
		assertThat(field(students, "sectionId")).containsExactlyInAnyOrder(s.sectionA.intValue(),
				s.sectionB.intValue());
		// checkRegisterId answers true for a registration number in use and false for an unknown
		// keyword.
		String number = added.get("registrationNumber").toString();
		assertThat(s.get("/api/v1/student/checkRegisterId?schoolId=" + s.id + "&keyword=" + number, Boolean.class))
				.isTrue();
		assertThat(s.get("/api/v1/student/checkRegisterId?schoolId=" + s.id + "&keyword=none", Boolean.class))
				.isFalse();
		// the admin of another school may not add students here
		String otherToken = new School("Mala").token;
		assertThat(call(HttpMethod.POST, "/api/v1/student", otherToken, Map.of("schoolId", s.id, "firstName", "X",
				"lastName", "Y"), String.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
	}

	@Test
	void studentsAreDeletedSoftOrHardAndInactiveOnesListedOnRequest() {
		School s = new School("Jaya");
		Long placed = s.student(s.one, s.sectionA, "Ravi");
		Long unplaced = s.unplacedStudent("Sunil");
		// a new active year, and the student placed in a class again: two years' rows
		call(HttpMethod.POST, "/api/v1/school/academicYear", s.token,
				Map.of("id", Map.of("schoolId", s.id, "name", "2027-28"), "active", true), Map.class);
		// Placing the student in the same class again after the year switch gives it a class row
		// in each year.
		call(HttpMethod.PATCH, "/api/v1/student", s.token, Map.of("id", placed, "schoolId", s.id, "standardId", s.one,
				"sectionId", s.sectionA), Map.class);
		String check = "/api/v1/student/checkDeleteAction?schoolId=" + s.id + "&studentId=";
		// A student with class rows cannot be hard deleted but can be soft deleted; the unplaced
		// one can be hard deleted.
		assertThat(s.get(check + placed, Map.class)).containsEntry("canBeHardDeleted", false)
				.containsEntry("canBeSoftDeleted", true);
		assertThat(s.get(check + unplaced, Map.class)).containsEntry("canBeHardDeleted", true);
		// The hard delete refused with 400 removes nothing; the soft delete that follows still
		// finds the student.
		assertThat(call(HttpMethod.DELETE, "/api/v1/student/" + placed + "?hardDelete=true", s.token, null,
				String.class).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
		call(HttpMethod.DELETE, "/api/v1/student/" + placed + "?hardDelete=false", s.token, null, String.class);
		call(HttpMethod.DELETE, "/api/v1/student/" + unplaced + "?hardDelete=true", s.token, null, String.class);
		// After one soft and one hard delete, the default listings and class listings are all
		// empty.
		assertThat(s.get("/api/v1/student/" + s.id + "/students", List.class)).isEmpty();
		assertThat(s.get("/api/v1/users?role=student&schoolId=" + s.id, List.class)).isEmpty();
		assertThat(s.get("/api/v1/users?role=student&schoolId=" + s.id + "&standardId=" + s.one + "&sectionId="
				+ s.sectionA, List.class)).isEmpty();
		// includeInactive brings back only the soft-deleted student, with active false; the
		// hard-deleted one is gone.
		List<?> all = s.get("/api/v1/student/" + s.id + "/students?includeInactive=true", List.class);
		assertThat(field(all, "id")).containsExactly(placed.intValue());
		assertThat(field(all, "active")).containsExactly(false);
	}

	@Test
	void studentsArePagedSortedAndFiltered() {
		School s = new School("Lila");
		s.student(s.one, s.sectionA, "Asha");
		Long bina = s.student(s.one, s.sectionA, "Bina");
		s.student(s.one, s.sectionA, "Chitra");
		s.student(s.two, s.sectionB, "Dev");
		// The v2 listing returns a page object with content and totalElements and takes page, size
		// and sort parameters.
		String url = "/api/v2/student/" + s.id + "/students?";
		// Filtered to One/A there are three students; sorted by first name descending with size 2,
		// the first page is Chitra, Bina and totalElements is 3.
		Map<?, ?> page = s.get(url + "standardId=" + s.one + "&sectionId=" + s.sectionA
				+ "&sort=firstName,desc&size=2", Map.class);
		assertThat(field((List<?>) page.get("content"), "firstName")).containsExactly("Chitra", "Bina");
		assertThat(page.get("totalElements")).isEqualTo(3);
		// Unfiltered and ascending, the four students page as Asha, Bina then Chitra, Dev; page=1
		// is the second page, so pages count from zero.
		assertThat(field((List<?>) s.get(url + "page=1&size=2&sort=firstName", Map.class).get("content"),
				"firstName")).containsExactly("Chitra", "Dev");
		// The keyword EV matches only Dev despite the case, and his hit is in section B.
		Map<?, ?> found = s.get(url + "keyword=EV", Map.class);
		assertThat(field((List<?>) found.get("content"), "sectionId")).containsExactly(s.sectionB.intValue());
		call(HttpMethod.DELETE, "/api/v1/student/" + bina + "?hardDelete=false", s.token, null, String.class);
		// Once Bina is soft deleted, inactive=true lists her alone.
		assertThat(field((List<?>) s.get(url + "inactive=true", Map.class).get("content"), "firstName"))
				.containsExactly("Bina");
		// The admin of another school gets 403 on this listing.
		assertThat(call(HttpMethod.GET, url, new School("Nila").token, null, String.class).getStatusCode())
				.isEqualTo(HttpStatus.FORBIDDEN);
	}

	@Test
	void staffAreAddedListedAndUpdateThemselvesOnly() {
		School s = new School("Mohan");
		Map<?, ?> added = addStaff(s.token, s.id, "Vijay");
		// A staff username is first name lowercased, ".staff@" and the school id.
		assertThat(map(added)).containsEntry("username", "vijay.staff@" + s.id).containsEntry("active", true);
		// The staff listing includes the admin Mohan and class teacher Tina as well as Vijay.
		List<?> staff = s.get("/api/v1/staff/" + s.id, List.class);
		assertThat(field(staff, "firstName")).containsExactlyInAnyOrder("Mohan", "Tina", "Vijay");
		// The (int) cast requires the id to come back as an Integer; Tina's entry lists her two
		// classes as linked standards.
		Map<?, ?> tina = (Map<?, ?>) staff.stream().filter(m -> s.teacher.intValue() == (int) ((Map<?, ?>) m).get("id"))
				.findFirst().orElseThrow();
		assertThat((List<?>) tina.get("linkedStandards")).hasSize(2);
		// Vijay logs in with "secret", the password these tests use for every user.
		String vijayToken = login("vijay.staff@" + s.id, "secret").get("authToken").toString();
		// Vijay updates his own record: position and mobile change and his name is kept.
		ResponseEntity<Map> updated = call(HttpMethod.PATCH, "/api/v1/staff/updateStaff/" + added.get("id"),
				vijayToken, Map.of("schoolId", s.id, "position", "Teacher", "mobile", "555"), Map.class);
		assertThat(map(updated.getBody())).containsEntry("position", "Teacher").containsEntry("mobile", "555")
				.containsEntry("firstName", "Vijay");
		// Vijay may not update Tina's record and gets 403.
		assertThat(call(HttpMethod.PATCH, "/api/v1/staff/updateStaff/" + s.teacher, vijayToken,
				Map.of("schoolId", s.id, "position", "X"), String.class).getStatusCode())
				.isEqualTo(HttpStatus.FORBIDDEN);
		// checkStaffId works like checkRegisterId: true for a staff id in use, false for an
		// unknown keyword.
		String staffId = added.get("staffId").toString();
		assertThat(s.get("/api/v1/staff/checkStaffId?schoolId=" + s.id + "&keyword=" + staffId, Boolean.class))
				.isTrue();
		assertThat(s.get("/api/v1/staff/checkStaffId?schoolId=" + s.id + "&keyword=none", Boolean.class)).isFalse();
	}

	@Test
	void staffAreDeletedSoftOrHardUnlessClassTeachers() {
		School s = new School("Nitin");
		Long other = longId(addStaff(s.token, s.id, "Kiran"));
		Long third = longId(addStaff(s.token, s.id, "Lal"));
		String check = "/api/v1/staff/checkDeleteAction?schoolId=" + s.id + "&staffId=";
		// The class teacher cannot be hard deleted, while a staff member with no class can.
		assertThat(s.get(check + s.teacher, Map.class)).containsEntry("canBeHardDeleted", false);
		assertThat(s.get(check + other, Map.class)).containsEntry("canBeHardDeleted", true);
		// The refused hard delete of the class teacher answers 400.
		assertThat(call(HttpMethod.DELETE, "/api/v1/staff/" + s.teacher + "?hardDelete=true", s.token, null,
				String.class).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
		// Kiran is hard deleted and Lal soft deleted.
		call(HttpMethod.DELETE, "/api/v1/staff/" + other + "?hardDelete=true", s.token, null, String.class);
		call(HttpMethod.DELETE, "/api/v1/staff/" + third + "?hardDelete=false", s.token, null, String.class);
		// The default list drops both; includeInactive brings back Lal only, since Kiran's row is
		// gone.
		assertThat(field(s.get("/api/v1/staff/" + s.id, List.class), "firstName"))
				.containsExactlyInAnyOrder("Nitin", "Tina");
		assertThat(field(s.get("/api/v1/staff/" + s.id + "?includeInactive=true", List.class), "firstName"))
				.containsExactlyInAnyOrder("Nitin", "Tina", "Lal");
	}

	@Test
	void staffArePagedSortedAndFiltered() {
		School s = new School("Pooja");
		// Each of three staff members gets a position and a designation through a PATCH under the
		// admin token.
		for (String[] person : new String[][] { { "Anand", "Teacher", "Senior" }, { "Bala", "Teacher", "Junior" },
				{ "Chandan", "Clerk", "Senior" } }) {
			Object id = addStaff(s.token, s.id, person[0]).get("id");
			call(HttpMethod.PATCH, "/api/v1/staff/updateStaff/" + id, s.token,
					Map.of("schoolId", s.id, "position", person[1], "designation", person[2]), Map.class);
		}
		String url = "/api/v2/staff/" + s.id + "?";
		// Five staff in all: Pooja the admin, Tina, Anand, Bala and Chandan. Descending by first
		// name the first page of two is Tina, Pooja.
		Map<?, ?> page = s.get(url + "sort=firstName,desc&size=2", Map.class);
		assertThat(field((List<?>) page.get("content"), "firstName")).containsExactly("Tina", "Pooja");
		assertThat(page.get("totalElements")).isEqualTo(5);
		// Position and designation match parts of the stored values whatever their case: "teach"
		// with "senior" leaves Anand, since Bala is Junior and Chandan a Clerk.
		assertThat(field((List<?>) s.get(url + "position=teach&designation=senior", Map.class).get("content"),
				"firstName")).containsExactly("Anand");
		// The keyword AN matches Anand and Chandan, sorted ascending; none of the other names
		// contains "an".
		assertThat(field((List<?>) s.get(url + "keyword=AN&sort=firstName", Map.class).get("content"),
				"firstName")).containsExactly("Anand", "Chandan");
	}

	@Test
	void anotherSchoolsAdminNeitherListsNorDeletesUsersHere() {
		School s = new School("Om");
		Long sunil = s.unplacedStudent("Sunil");
		String other = new School("Pari").token;
		// The other school's admin is refused the student and the staff listing alike; as() names
		// the role in a failure.
		for (String role : List.of("student", "staff")) {
			assertThat(call(HttpMethod.GET, "/api/v1/users?role=" + role + "&schoolId=" + s.id, other, null,
					String.class).getStatusCode()).as(role).isEqualTo(HttpStatus.FORBIDDEN);
		}
		// Both deletes by the other admin are refused with 403.
		assertThat(call(HttpMethod.DELETE, "/api/v1/student/" + sunil + "?hardDelete=true", other, null,
				String.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		assertThat(call(HttpMethod.DELETE, "/api/v1/staff/" + s.teacher + "?hardDelete=false", other, null,
				String.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		// Both refusals left the school's student and its class teacher in place.
		assertThat(field(s.get("/api/v1/student/" + s.id + "/students", List.class), "id"))
				.containsExactly(sunil.intValue());
		assertThat(field(s.get("/api/v1/staff/" + s.id, List.class), "firstName")).contains("Tina");
	}

	@Test
	void theSuperAdminHardDeletesAnUnplacedStudentAndStaffMember() {
		School s = new School("Rani");
		Long student = s.unplacedStudent("Sunil");
		Object staff = addStaff(s.token, s.id, "Kiran").get("id");
		// The super admin's token may hard delete in any school.
		assertThat(call(HttpMethod.DELETE, "/api/v1/student/" + student + "?hardDelete=true", superAdminToken(),
				null, String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(call(HttpMethod.DELETE, "/api/v1/staff/" + staff + "?hardDelete=true", superAdminToken(), null,
				String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
		// Even with includeInactive, no student is left and the staff are only the admin and Tina.
		assertThat(s.get("/api/v1/student/" + s.id + "/students?includeInactive=true", List.class)).isEmpty();
		assertThat(field(s.get("/api/v1/staff/" + s.id + "?includeInactive=true", List.class), "firstName"))
				.containsExactlyInAnyOrder("Rani", "Tina");
	}
}
