/*
 * Checks global search, favourite modules and notifications, each test building its own school,
 * staff and classes through the inherited helpers. The search test seeds one matching record per
 * searchable module under a unique prefix and then searches for that prefix, so rows left by other
 * tests in the shared database cannot match. The other tests cover refusal across schools and
 * between users, favourites being replaced rather than merged, and the read state of the
 * notifications that adding staff produces.
 */
package com.mivonia.school;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;

class SearchNotificationTest extends ApiTestBase {

	@Test
	void globalSearchFindsStudentsStaffHomeworkSubjectsRequestsAndExams() {
		// unique() makes the prefix differ per run; the search later sends it lowercased, so a
		// match must ignore case.
		String key = "Qz" + unique();
		Map<?, ?> school = createSchool(superAdminToken(), "Gita", "Search");
		Object schoolId = school.get("id");
		String admin = adminToken(school);
		// A staff hit's title is first name plus last name, so this member shows as the key +
		// "teacher Staff".
		Map<?, ?> staff = addStaff(admin, schoolId, key + "teacher");
		Long sectionId = createSection(admin, schoolId, "A");
		Long standardId = createStandard(admin, schoolId, "Five", sectionId, longId(staff));
		Map<?, ?> first = addStudent(admin, schoolId, standardId, sectionId, key + "one");
		addStudent(admin, schoolId, standardId, sectionId, key + "two");
		// A student whose name lacks the key; it must not be among the hits.
		addStudent(admin, schoolId, standardId, sectionId, "Other");
		Map<?, ?> subject = call(HttpMethod.POST, "/api/v1/subject", admin, Map.of("schoolId", schoolId, "sectionId",
				sectionId, "standardId", standardId, "subjectName", key + " maths"), Map.class).getBody();
		// Homework is posted as a multipart part named formData that holds this map, so it goes
		// through rest.exchange with headers built here, the content type and bearer token set by
		// hand.
		Map<String, Object> homework = Map.of("schoolId", schoolId, "standardId", standardId, "sectionId", sectionId,
				"subjectId", subject.get("subjectId"), "taskName", key + " sums", "taskDesc", "Page 4");
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		headers.setBearerAuth(admin);
		LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
		parts.add("formData", homework);
		assertThat(rest.exchange("/api/v1/homework", HttpMethod.POST, new HttpEntity<>(parts, headers), Map.class)
				.getStatusCode()).isEqualTo(HttpStatus.CREATED);
		// The exam links its class and section by ids sent as strings.
		call(HttpMethod.POST, "/api/v1/exam", admin, Map.of("schoolId", schoolId, "academicYear", "2026-27",
				"examName", key + " term", "linkedClassSections",
				List.of(Map.of("standardId", standardId.toString(), "sectionId", sectionId.toString()))), Map.class);
		// The access request is raised by the staff member, and the search then runs under that
		// same staff token.
		String staffToken = login(staff.get("username").toString(), "secret").get("authToken").toString();
		call(HttpMethod.POST, "/api/v1/accessRequest", staffToken, Map.of("username", staff.get("username"),
				"schoolId", schoolId, "moduleName", "HOMEWORK", "description", key + " please",
				"academicYear", "2026-27", "notes", List.of("for class five")), Map.class);

		// Each hit is reduced to module:title and exactly seven must come back: two students, one
		// staff member and one each of homework, subject, access request and exam. The "Other"
		// student and every row of other schools are left out.
		List<Map<String, Object>> hits = call(HttpMethod.GET, "/api/v1/globalsearch?keyword=" + key.toLowerCase()
				+ "&schoolId=" + schoolId, staffToken, null, List.class).getBody();
		assertThat(hits).extracting(hit -> hit.get("module") + ":" + hit.get("title")).containsExactlyInAnyOrder(
				"STUDENT:" + key + "one Student", "STUDENT:" + key + "two Student", "STAFF:" + key + "teacher Staff",
				"HOMEWORK:" + key + " sums", "CLASS_SUBJECTS:" + key + " maths", "ACCESS_REQUESTS:" + key + " please",
				"EXAM_SCHEDULE:" + key + " term");
		// A student hit also carries its class and section ids, as numbers.
		assertThat(hits).filteredOn(hit -> hit.get("id").equals(first.get("id"))).singleElement()
				.satisfies(hit -> assertThat(List.of(hit.get("standardId"), hit.get("sectionId")))
						.containsExactly(standardId.intValue(), sectionId.intValue()));
	}

	@Test
	void globalSearchOfAnotherSchoolIsRefused() {
		String superAdmin = superAdminToken();
		Map<?, ?> school = createSchool(superAdmin, "Hari", "Own");
		Map<?, ?> other = createSchool(superAdmin, "Indu", "Other");
		// An admin searching another school's id gets 403.
		assertThat(call(HttpMethod.GET, "/api/v1/globalsearch?keyword=a&schoolId=" + other.get("id"),
				adminToken(school), null, String.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
	}

	@Test
	void favouriteModulesAreSetAndRead() {
		Map<?, ?> school = createSchool(superAdminToken(), "Jaya", "Fav");
		Map<?, ?> staff = addStaff(adminToken(school), school.get("id"), "Kiran");
		Map<?, ?> auth = login(staff.get("username").toString(), "secret");
		String token = auth.get("authToken").toString();
		String url = "/api/v1/favourite?schoolId=" + school.get("id");
		// With no favourites saved, the GET gives an empty body, read as null.
		assertThat(call(HttpMethod.GET, url, token, null, String.class).getBody()).isNull();
		call(HttpMethod.POST, url, token, Map.of("userId", auth.get("id"), "modules", List.of("HOMEWORK", "EXAM")),
				Map.class);
		// The second POST replaces the first list rather than adding to it, so only FEES and VIBE
		// remain.
		call(HttpMethod.POST, url, token, Map.of("userId", auth.get("id"), "modules", List.of("FEES", "VIBE")),
				Map.class);
		assertThat(call(HttpMethod.GET, url, token, null, Map.class).getBody())
				.isEqualTo(Map.of("userId", auth.get("id"), "modules", List.of("FEES", "VIBE")));

		// The admin username is rebuilt from the school's admin names lowercased, a dot, "@" and
		// the school id.
		Map<?, ?> admin = login(school.get("adminFirstName").toString().toLowerCase() + "."
				+ school.get("adminLastName").toString().toLowerCase() + "@" + school.get("id"), "secret");
		// A staff token may not set favourites for another user's id.
		assertThat(call(HttpMethod.POST, url, token, Map.of("userId", admin.get("id"), "modules", List.of("FEES")),
				String.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
	}

	@Test
	void notificationsAreListedAndMarkedRead() {
		Map<?, ?> school = createSchool(superAdminToken(), "Lata", "Note");
		String admin = adminToken(school);
		Object schoolId = school.get("id");
		addStaff(admin, schoolId, "Mohan");
		addStaff(admin, schoolId, "Nisha");
		// Adding two staff members gives the admin two notifications, newest first, each naming
		// the new member and the admin who added them.
		List<Map<String, Object>> mine = call(HttpMethod.GET, "/api/v1/notification", admin, null, List.class)
				.getBody();
		assertThat(mine).extracting(n -> (Object) ((Map<?, ?>) n.get("data")).get("message")).containsExactly(
				"New staff member Nisha Staff was added by Lata Note",
				"New staff member Mohan Staff was added by Lata Note");
		assertThat(mine).allMatch(n -> n.get("read").equals(false));

		// Index 0 is the newest, the one for Nisha.
		Object newest = mine.get(0).get("id");
		call(HttpMethod.PUT, "/api/v1/notification/markRead?schoolId=" + schoolId + "&notificationId=" + newest, admin,
				null, Void.class);
		// Only that notification turns read and the order stays newest first, giving true, false.
		assertThat(call(HttpMethod.GET, "/api/v1/notification", admin, null, List.class).getBody())
				.extracting(n -> ((Map<?, ?>) n).get("read")).containsExactly(true, false);
		// An unknown notification id gives an error status; the exact code is not checked.
		assertThat(call(HttpMethod.PUT, "/api/v1/notification/markRead?schoolId=" + schoolId
				+ "&notificationId=-1", admin, null, String.class).getStatusCode().isError()).isTrue();

		// markAllRead takes the user id from the notification's own userId field.
		call(HttpMethod.PUT, "/api/v1/notification/markAllRead?schoolId=" + schoolId + "&userId="
				+ mine.get(0).get("userId"), admin, null, Void.class);
		assertThat(call(HttpMethod.GET, "/api/v1/notification", admin, null, List.class).getBody())
				.extracting(n -> ((Map<?, ?>) n).get("read")).containsExactly(true, true);
	}

	@Test
	void nobodyMarksAnotherUsersNotificationsRead() {
		Map<?, ?> school = createSchool(superAdminToken(), "Mira", "Note");
		String admin = adminToken(school);
		Object schoolId = school.get("id");
		String staff = login(addStaff(admin, schoolId, "Omar").get("username").toString(), "secret").get("authToken")
				.toString();
		List<Map<String, Object>> mine = call(HttpMethod.GET, "/api/v1/notification", admin, null, List.class)
				.getBody();
		// A staff member may not mark the admin's notifications read; the call gets 403.
		assertThat(call(HttpMethod.PUT, "/api/v1/notification/markAllRead?schoolId=" + schoolId + "&userId="
				+ mine.get(0).get("userId"), staff, null, String.class).getStatusCode())
				.isEqualTo(HttpStatus.FORBIDDEN);
		// The admin's notifications must all still be unread.
		assertThat(call(HttpMethod.GET, "/api/v1/notification", admin, null, List.class).getBody())
				.extracting(n -> ((Map<?, ?>) n).get("read")).isNotEmpty().containsOnly(false);
	}
}
