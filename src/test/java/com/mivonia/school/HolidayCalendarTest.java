/*
 * Exercises the holiday and school calendar endpoints through the HTTP API. Before each test,
 * makeSchool creates a new school with an admin, a staff member who is class teacher of standard
 * 3, and one student, and it keeps their ids and tokens in the fields. Holidays are added and
 * deleted by date, and listed per school. Calendar events are listed within a June 2026 date
 * range, and a deleted event is hidden while its row stays. Each group ends with tests that expect
 * FORBIDDEN or NOT_FOUND for staff writes, another school's admin and unknown ids.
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

class HolidayCalendarTest extends ApiTestBase {

	/**
	 * Filled again by makeSchool before every test, so no test sees another's school.
	 */
	private Object schoolId;
	private String admin;
	private Long staffId;
	private String staffToken;
	private Long studentId;
	private String studentToken;

	/** A school with a staff member and a student signed in. */
	@BeforeEach
	void makeSchool() {
		Map<?, ?> school = createSchool(superAdminToken(), "Leela", "Menon");
		schoolId = school.get("id");
		admin = adminToken(school);
		Map<?, ?> staff = addStaff(admin, schoolId, "Hari");
		staffId = longId(staff);
		// Staff and students sign in with the password "secret" that the shared helpers give them.
		staffToken = login(staff.get("username").toString(), "secret").get("authToken").toString();
		Long sectionId = createSection(admin, schoolId, "A");
		Long standardId = createStandard(admin, schoolId, "3", sectionId, staffId);
		Map<?, ?> student = addStudent(admin, schoolId, standardId, sectionId, "Ravi");
		studentId = longId(student);
		studentToken = login(student.get("username").toString(), "secret").get("authToken").toString();
	}

	// ---- holidays

	private <T> ResponseEntity<T> addHoliday(String token, String date, String name, boolean fullDay, Class<T> type) {
		// A holiday that is not full-day is sent as a morning holiday; afternoon is always false.
		// So fullDay false gives the flags false/true/false.
		Map<String, Object> holiday = Map.of("schoolId", schoolId, "holidayDate", date, "holidayName", name,
				"fulldayHoliday", fullDay, "morningHoliday", !fullDay, "afternoonHoliday", false);
		return call(HttpMethod.POST, "/api/v1/holidays", token, holiday, type);
	}

	private List<Map<String, Object>> holidays(String token) {
		// The list is read through a token given by the caller, which lets a test check what a
		// student or staff member can see.
		return call(HttpMethod.GET, "/api/v1/holidays/" + schoolId, token, null, List.class).getBody();
	}

	@Test
	void addHolidaysAndListThem() {
		ResponseEntity<Map> added = addHoliday(admin, "2026-08-15", "Independence Day", true, Map.class);
		// Adding a holiday answers CREATED, while adding a calendar event answers OK.
		assertThat(added.getStatusCode()).isEqualTo(HttpStatus.CREATED);
		assertThat(added.getBody()).containsEntry("holidayDate", "2026-08-15").containsEntry("holidayName",
				"Independence Day");
		addHoliday(admin, "2026-10-02", "Gandhi Jayanti", false, Map.class);
		// Each holiday is reduced to name/fullday/morning, so the second holiday, sent as not
		// full-day, reads "Gandhi Jayanti/false/true".
		assertThat(holidays(studentToken)).extracting(h -> h.get("holidayName") + "/" + h.get("fulldayHoliday") + "/"
				+ h.get("morningHoliday")).containsExactlyInAnyOrder("Independence Day/true/false",
						"Gandhi Jayanti/false/true");
	}

	@Test
	void deleteOneHoliday() {
		addHoliday(admin, "2026-08-15", "Independence Day", true, Map.class);
		addHoliday(admin, "2026-10-02", "Gandhi Jayanti", true, Map.class);
		// A holiday is deleted by school and date, not by id.
		ResponseEntity<String> deleted = call(HttpMethod.DELETE, "/api/v1/holidays/" + schoolId + "/2026-08-15", admin,
				null, String.class);
		assertThat(deleted.getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(holidays(staffToken)).extracting(h -> h.get("holidayDate")).containsExactly("2026-10-02");
	}

	@Test
	void holidayMistakesAreRefused() {
		assertThat(addHoliday(staffToken, "2026-08-15", "Independence Day", true, String.class).getStatusCode())
				.isEqualTo(HttpStatus.FORBIDDEN);
		assertThat(call(HttpMethod.DELETE, "/api/v1/holidays/" + schoolId + "/2026-08-15", staffToken, null,
				String.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		String otherAdmin = adminToken(createSchool(superAdminToken(), "Uma", "Das"));
		// A second school's admin is signed in, and its token is used against the first school's
		// holidays.
		assertThat(call(HttpMethod.GET, "/api/v1/holidays/" + schoolId, otherAdmin, null, String.class)
				.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		// The refused add left nothing stored.
		assertThat(holidays(admin)).isEmpty();
	}

	// ---- calendar

	private Map<String, Object> event(String date, String name) {
		// A mutable copy, so tests can add an id or change the school before sending.
		return new HashMap<>(Map.of("schoolId", schoolId, "eventDate", date, "eventName", name,
				"event", true, "holiday", false, "dayslot", "FULL", "activeFlag", true));
	}

	private Map<?, ?> addEvent(String date, String name) {
		ResponseEntity<Map> added = call(HttpMethod.POST, "/api/v1/calendar", admin, event(date, name), Map.class);
		assertThat(added.getStatusCode()).isEqualTo(HttpStatus.OK);
		return added.getBody();
	}

	private List<Map<String, Object>> events(String token) {
		// The range is June 1 to June 30, so an event on 2026-06-30 is listed and one on
		// 2026-07-01 is not.
		return call(HttpMethod.GET, "/api/v1/calendar?schoolId=" + schoolId + "&startDate=2026-06-01&endDate=2026-06-30",
				token, null, List.class).getBody();
	}

	@Test
	void addEventsAndListThoseBetweenTwoDatesNotifiesSchool() {
		// A unique name makes the notice lookup match only this test's event.
		String sports = "Sports " + unique();
		Map<?, ?> added = addEvent("2026-06-05", sports);
		assertThat(added.get("id")).isNotNull();
		assertThat(added.get("eventName")).isEqualTo(sports);
		assertThat(added.get("event")).isEqualTo(true);
		addEvent("2026-06-30", "Concert");
		addEvent("2026-07-01", "Trip");
		assertThat(events(studentToken)).extracting(e -> e.get("eventName")).containsExactlyInAnyOrder(sports,
				"Concert");
		for (Long user : List.of(studentId, staffId)) {
			// The notice text has the date as an ordinal day and a short month, so 2026-06-05
			// reads "05th Jun". Both the student and the staff member must get it exactly once.
			assertThat(notices(user, "New event: " + sports + " added on 05th Jun")).as("user " + user).hasSize(1);
		}
	}

	@Test
	void updateEventKeepsWhoAddedIt() {
		Map<?, ?> added = addEvent("2026-06-05", "Sports");
		Map<String, Object> changed = event("2026-06-12", "Sports Day");
		// Sending the stored id turns the body into an update of that event.
		changed.put("id", added.get("id"));
		ResponseEntity<Map> updated = call(HttpMethod.PUT, "/api/v1/calendar", admin, changed, Map.class);
		assertThat(updated.getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(events(staffToken)).singleElement().satisfies(e -> {
			assertThat(e).containsEntry("eventName", "Sports Day").containsEntry("eventDate", "2026-06-12");
			// addedBy must still match the value from the add and must not be null, although the
			// update body never sent it.
			assertThat(e.get("addedBy")).isEqualTo(added.get("addedBy")).isNotNull();
		});
	}

	@Test
	void deleteEventOnlyHidesIt() {
		Map<?, ?> added = addEvent("2026-06-05", "Sports");
		addEvent("2026-06-06", "Concert");
		assertThat(call(HttpMethod.DELETE, "/api/v1/calendar/" + added.get("id") + "?schoolId=" + schoolId, admin, null,
				String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(events(admin)).extracting(e -> e.get("eventName")).containsExactly("Concert");
		// The deleted event is gone from the list, but its row remains with active_flag set to
		// false.
		assertThat(jdbc.queryForObject("SELECT active_flag FROM commonschooladm.school_calendar WHERE id = ?",
				Boolean.class, longId(added))).isFalse();
	}

	@Test
	void calendarMistakesAreRefused() {
		Map<String, Object> missing = event("2026-06-05", "Sports");
		// No event has this id, so the update answers NOT_FOUND.
		missing.put("id", Long.MAX_VALUE);
		assertThat(call(HttpMethod.PUT, "/api/v1/calendar", admin, missing, String.class).getStatusCode())
				.isEqualTo(HttpStatus.NOT_FOUND);
		assertThat(call(HttpMethod.POST, "/api/v1/calendar", staffToken, event("2026-06-05", "Sports"), String.class)
				.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		String otherAdmin = adminToken(createSchool(superAdminToken(), "Uma", "Das"));
		// Neither refused call stored an event.
		assertThat(events(admin)).isEmpty();
		assertThat(call(HttpMethod.GET, "/api/v1/calendar?schoolId=" + schoolId
				+ "&startDate=2026-06-01&endDate=2026-06-30", otherAdmin, null, String.class).getStatusCode())
				.isEqualTo(HttpStatus.FORBIDDEN);
	}

	@Test
	void anotherSchoolsAdminNeitherChangesNorDeletesItsEvents() {
		Map<?, ?> added = addEvent("2026-06-05", "Sports");
		Map<?, ?> other = createSchool(superAdminToken(), "Uma", "Das");
		String otherAdmin = adminToken(other);
		Map<String, Object> changed = event("2026-06-12", "Taken");
		changed.put("id", added.get("id"));
		// The body names the other school, but the stored event belongs to the first school, so
		// the update is still refused.
		changed.put("schoolId", other.get("id"));
		assertThat(call(HttpMethod.PUT, "/api/v1/calendar", otherAdmin, changed, String.class).getStatusCode())
				.isEqualTo(HttpStatus.FORBIDDEN);
		assertThat(call(HttpMethod.DELETE, "/api/v1/calendar/" + added.get("id") + "?schoolId=" + other.get("id"),
				otherAdmin, null, String.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		// The first school's event keeps its name after both refused calls.
		assertThat(events(admin)).extracting(e -> e.get("eventName")).containsExactly("Sports");
	}
}
