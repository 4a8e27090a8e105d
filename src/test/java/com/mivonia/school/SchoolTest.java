/*
 * Exercises the school endpoints over HTTP, checking responses and, where the API shows nothing,
 * reading the commonschooladm tables through jdbc. Each test makes its own schools with the
 * inherited helpers. The database and the public school list are shared with every other test, so
 * a school is found by id rather than by position or count. The two private helpers read state
 * back: one picks a single school out of the public listing, the other reports which year names
 * are flagged active for a school.
 */
package com.mivonia.school;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class SchoolTest extends ApiTestBase {

	/**
	 * Fetches the whole unauthenticated school list and returns the first entry whose "id" equals
	 * the argument; orElseThrow fails the test with NoSuchElementException when no entry matches.
	 * The match uses equals on the decoded JSON value, so pass the id as taken from a response
	 * body: a Long holding the same number is not equal to the Integer found in the list.
	 */
	private Map<?, ?> listed(Object schoolId) {
		List<?> schools = rest.getForEntity("/api/v1/school", List.class).getBody();
		return (Map<?, ?>) schools.stream().filter(s -> schoolId.equals(((Map<?, ?>) s).get("id"))).findFirst()
				.orElseThrow();
	}

	/**
	 * string_agg joins every active year name of the school with commas. One active year comes
	 * back as its bare name and two would read "a,b", so an equality check also catches a second
	 * active flag. With none, the query yields SQL NULL and the method returns null. The Number
	 * cast accepts either the Integer from JSON or a Long.
	 */
	private String activeYear(Object schoolId) {
		return jdbc.queryForObject("SELECT string_agg(name, ',') FROM commonschooladm.academic_year "
				+ "WHERE school_id = ? AND active_flag", String.class, ((Number) schoolId).longValue());
	}

	/**
	 * Creating a school also writes a drive space id, an admin user and an active academic year,
	 * each checked in its own table.
	 */
	@Test
	void superAdminCreatesSchoolWithDriveSpaceAdminAndYear() {
		Map<?, ?> school = createSchool(superAdminToken(), "Meena", "Das");
		Long id = longId(school);
		assertThat(school.get("academicYear")).isEqualTo("2026-27");
		assertThat(jdbc.queryForObject("SELECT school_space_id FROM commonschooladm.school WHERE id = ?",
				String.class, id)).isNotBlank();
		// The admin username is first and last name lowercased, joined by a dot, then "@" and the
		// school id; Meena Das in school 7 becomes meena.das@7.
		assertThat(jdbc.queryForObject("SELECT role FROM commonschooladm.school_user WHERE username = ?",
				String.class, "meena.das@" + id)).isEqualTo("admin");
		assertThat(activeYear(id)).isEqualTo("2026-27");
		// a school's admin may not create schools
		ResponseEntity<String> refused = call(HttpMethod.POST, "/api/v1/school", adminToken(school),
				Map.of("schoolName", "Other", "adminFirstName", "A", "adminLastName", "B"), String.class);
		// Only the super admin may create schools; the new school's own admin token gets 403.
		assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
	}

	@Test
	void schoolsAreListedPubliclyWithActiveYear() {
		String token = superAdminToken();
		// Two schools are made, so the lookup must pick the right one out of a list that also
		// holds other tests' schools.
		Map<?, ?> first = createSchool(token, "Lata", "Nair");
		Map<?, ?> second = createSchool(token, "Omar", "Khan");
		assertThat(listed(first.get("id")).get("schoolName")).isEqualTo(first.get("schoolName"));
		// Besides its own fields, a listing entry carries the admin's last name and the active
		// year.
		assertThat(map(listed(second.get("id")))).containsEntry("schoolName", second.get("schoolName"))
				.containsEntry("academicYear", "2026-27").containsEntry("adminLastName", "Khan");
	}

	@Test
	void aSchoolWithoutAnActiveYearIsListedWithoutOne() {
		// Posted directly, not through createSchool, with a body that names no academic year; the
		// school ends up with no active year.
		Map<?, ?> school = call(HttpMethod.POST, "/api/v1/school", superAdminToken(), Map.of("schoolName", "School "
				+ unique(), "schoolLocation", "Town", "adminFirstName", "Yash", "adminLastName", "Nayar", "email",
				"admin@example.com", "password", "secret"), Map.class).getBody();
		Object id = school.get("id");
		// The assertions sit in try so that the insert in finally runs even when one of them
		// fails.
		try {
			// The whole list must still answer 200 while it holds a school with no year.
			assertThat(rest.getForEntity("/api/v1/school", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
			assertThat(map(listed(id))).containsEntry("adminLastName", "Nayar").containsEntry("academicYear", null);
		} finally {
			// the database is shared: give the school a year, so no other listing meets it without one
			jdbc.update("INSERT INTO commonschooladm.academic_year (school_id, name, active_flag) VALUES (?, ?, true)",
					((Number) id).longValue(), "2026-27");
		}
	}

	@Test
	void adminAddsYearsAndSetsTheActiveOne() {
		String superToken = superAdminToken();
		Map<?, ?> school = createSchool(superToken, "Ira", "Sen");
		Object id = school.get("id");
		String token = adminToken(school);
		// A year's id is a composite of school id and name. Sent with active false it is stored
		// (201) and the active year stays the one made with the school.
		ResponseEntity<Map> added = call(HttpMethod.POST, "/api/v1/school/academicYear", token,
				Map.of("id", Map.of("schoolId", id, "name", "2027-28"), "active", false), Map.class);
		assertThat(added.getStatusCode()).isEqualTo(HttpStatus.CREATED);
		assertThat(activeYear(id)).isEqualTo("2026-27");
		// a year sent active becomes the only active one
		call(HttpMethod.POST, "/api/v1/school/academicYear", token,
				Map.of("id", Map.of("schoolId", id, "name", "2028-29"), "active", true), Map.class);
		// Sending a year as active clears the flag on the previous one; the joined query proves
		// that only one name is active.
		assertThat(activeYear(id)).isEqualTo("2028-29");
		// a year not active yet is switched on, the JSON school id being an Integer
		ResponseEntity<String> set = call(HttpMethod.POST, "/api/v1/school/academicYear/setActive", token,
				Map.of("schoolId", id, "id", "2027-28"), String.class);
		assertThat(set.getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(activeYear(id)).isEqualTo("2027-28");
		// The public listing follows the switch as well.
		assertThat(listed(id).get("academicYear")).isEqualTo("2027-28");
		// the admin of another school is refused
		String otherToken = adminToken(createSchool(superToken, "Uma", "Pal"));
		assertThat(call(HttpMethod.POST, "/api/v1/school/academicYear/setActive", otherToken,
				Map.of("schoolId", id, "id", "2026-27"), String.class).getStatusCode())
				.isEqualTo(HttpStatus.FORBIDDEN);
		// The refused call changed nothing.
		assertThat(activeYear(id)).isEqualTo("2027-28");
	}

	@Test
	void adminEditsOnlySentFieldsAndAddsLogoAndYear() {
		String superToken = superAdminToken();
		Map<?, ?> school = createSchool(superToken, "Tara", "Bose");
		Object id = school.get("id");
		// a school without a logo: its public page still answers
		assertThat(rest.getForEntity("/api/v1/publicModule/about/" + id, List.class).getStatusCode())
				.isEqualTo(HttpStatus.OK);
		// The PUT sends a new name, a blank location, a logo and a year. Afterwards the location
		// is still Town, so a blank value counts as not sent, and the year sent becomes the active
		// one.
		ResponseEntity<Map> edited = call(HttpMethod.PUT, "/api/v1/school", adminToken(school),
				Map.of("id", id, "schoolName", "Renamed", "schoolLocation", " ", "schoolLogo", "logo-data",
						"academicYear", "2027-28"), Map.class);
		assertThat(edited.getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(map(listed(id))).containsEntry("schoolName", "Renamed").containsEntry("schoolLocation", "Town")
				.containsEntry("schoolLogo", "logo-data").containsEntry("academicYear", "2027-28");
		// a school that does not exist
		assertThat(call(HttpMethod.PUT, "/api/v1/school", superToken, Map.of("id", -1, "schoolName", "X"),
				String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
	}

	@Test
	void lastUpdatedDatesFollowStudentsAndStaff() {
		Map<?, ?> school = createSchool(superAdminToken(), "Neel", "Roy");
		Object id = school.get("id");
		String token = adminToken(school);
		// Before any student or staff change, STUDENT and EXAM map to null; for STAFF only the key
		// is required and its value is not checked.
		Map<?, ?> before = call(HttpMethod.GET, "/api/v1/school/lastUpdatedDates/" + id, token, null, Map.class)
				.getBody();
		assertThat(map(before.get("lastUpdated"))).containsEntry("STUDENT", null).containsEntry("EXAM", null)
				.containsKey("STAFF");
		// Adding a staff member, a section, a class and a student must date STAFF and STUDENT,
		// while TIME_TABLE, which nothing here touches, stays null.
		Long staff = longId(addStaff(token, id, "Dev"));
		Long section = createSection(token, id, "A");
		addStudent(token, id, createStandard(token, id, "One", section, staff), section, "Ria");
		Map<?, ?> after = (Map<?, ?>) call(HttpMethod.GET, "/api/v1/school/lastUpdatedDates/" + id, token, null,
				Map.class).getBody().get("lastUpdated");
		assertThat(after.get("STUDENT")).isNotNull();
		assertThat(after.get("STAFF")).isNotNull();
		assertThat(after.get("TIME_TABLE")).isNull();
	}

	@Test
	void adminUpdatesAdminButNotAStaffMember() {
		Map<?, ?> school = createSchool(superAdminToken(), "Kavi", "Jain");
		String token = adminToken(school);
		// login returns the user record; its id is the one the PATCH names.
		Object adminId = login("kavi.jain@" + school.get("id"), "secret").get("id");
		// Only firstName and mobile are sent; lastName and username come back unchanged.
		ResponseEntity<Map> updated = call(HttpMethod.PATCH, "/api/v1/admin", token,
				Map.of("id", adminId, "firstName", "Kavita", "mobile", "98765"), Map.class);
		assertThat(updated.getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(map(updated.getBody())).containsEntry("firstName", "Kavita").containsEntry("mobile", "98765")
				.containsEntry("lastName", "Jain").containsEntry("username", "kavi.jain@" + school.get("id"));
		// A fresh login returns the new first name, so the change is stored and not only echoed.
		assertThat(login("kavi.jain@" + school.get("id"), "secret").get("firstName")).isEqualTo("Kavita");
		Object staffId = addStaff(token, school.get("id"), "Sam").get("id");
		// Aimed at a staff member's id, the same admin endpoint ends in a 500 status rather than a
		// 4xx.
		assertThat(call(HttpMethod.PATCH, "/api/v1/admin", token, Map.of("id", staffId, "firstName", "X"),
				String.class).getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
	}
}
