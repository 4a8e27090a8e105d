/*
 * Drives the REST API end to end for module permissions: user configurations, access controls set
 * singly or in bulk, and access requests that staff raise or cancel and a school admin approves or
 * rejects. Each test creates its own school through the super admin token, takes that school's
 * admin token and adds staff, so tests share no rows, only the fixed academic year. Outcomes are
 * checked by reading back through GET calls, the notification feed and the scopes a login returns,
 * which is where stored controls reach the user.
 */
package com.mivonia.school;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

class AccessControlTest extends ApiTestBase {

	/**
	 * Every body and query uses this year, so the reads find what the writes stored.
	 */
	private static final String YEAR = "2026-27";

	/**
	 * Builds an access control body; Map.of rejects null values, so the nullable standard and
	 * section lists are put into a mutable HashMap afterwards (null for modules with no class
	 * scope, such as FEES here).
	 */
	private Map<String, Object> control(String username, Object schoolId, String module, List<String> standards,
			List<String> sections) {
		Map<String, Object> control = new HashMap<>(Map.of("username", username, "schoolId", schoolId,
				"moduleName", module, "academicYear", YEAR, "active", true));
		control.put("standardList", standards);
		control.put("sectionList", sections);
		return control;
	}

	@Test
	void userConfigsAreAddedReadUpdatedAndDeleted() {
		Map<?, ?> school = createSchool(superAdminToken(), "Om", "Config");
		Object schoolId = school.get("id");
		String admin = adminToken(school);
		String username = addStaff(admin, schoolId, "Pia").get("username").toString();
		String url = "/api/v1/userConfig";
		// The ATTENDANCE entry carries no academicYear, yet both come back with YEAR, and addedBy
		// is the calling admin's username, expected as om.config@ plus the school id.
		List<Map<String, Object>> added = call(HttpMethod.POST, url, admin, List.of(
				Map.of("username", username, "schoolId", schoolId, "moduleName", "ATTENDANCE", "standardId", 1,
						"sectionId", 2, "active", true),
				Map.of("username", username, "schoolId", schoolId, "moduleName", "HOMEWORK", "academicYear", YEAR,
						"standardId", 3, "sectionId", 4, "active", true)), List.class).getBody();
		assertThat(added).extracting(c -> c.get("academicYear") + ":" + c.get("addedBy"))
				.containsOnly(YEAR + ":om.config@" + schoolId);
		String read = url + "?username=" + username + "&schoolId=" + schoolId + "&academicYear=" + YEAR;
		assertThat(call(HttpMethod.GET, read, admin, null, List.class).getBody()).hasSize(2);

		// Moves HOMEWORK to standard 5, section 6, then removes ATTENDANCE, leaving one row.
		call(HttpMethod.PUT, url, admin, List.of(Map.of("username", username, "schoolId", schoolId, "moduleName",
				"HOMEWORK", "academicYear", YEAR, "standardId", 5, "sectionId", 6, "active", true)), List.class);
		call(HttpMethod.DELETE, url + "?username=" + username + "&academicYear=" + YEAR + "&moduleName=ATTENDANCE",
				admin, null, Void.class);
		List<Map<String, Object>> left = call(HttpMethod.GET, read, admin, null, List.class).getBody();
		// The remaining row shows the new standard and section, with addedBy still the admin.
		assertThat(left).singleElement().satisfies(c -> assertThat(List.of(c.get("moduleName"), c.get("standardId"),
				c.get("sectionId"), c.get("addedBy"))).containsExactly("HOMEWORK", 5, 6, "om.config@" + schoolId));

		// Updating a module the user has no row for (FEES) returns 404 rather than creating it.
		assertThat(call(HttpMethod.PUT, url, admin, List.of(Map.of("username", username, "moduleName", "FEES",
				"academicYear", YEAR)), String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
	}

	@Test
	void accessControlsAreAddedSinglyAndInBulkReadUpdatedAndDeleted() {
		Map<?, ?> school = createSchool(superAdminToken(), "Quin", "Access");
		Object schoolId = school.get("id");
		String admin = adminToken(school);
		String pia = addStaff(admin, schoolId, "Pia").get("username").toString();
		String raj = addStaff(admin, schoolId, "Raj").get("username").toString();
		String url = "/api/v1/accessControl";
		// A single POST answers 201 Created; the bulk POST then adds HOMEWORK for pia on standard
		// 1, section 2, and for raj on the wildcard *.
		assertThat(call(HttpMethod.POST, url, admin, control(pia, schoolId, "FEES", null, null), Map.class)
				.getStatusCode()).isEqualTo(HttpStatus.CREATED);
		call(HttpMethod.POST, url + "/bulk", admin, List.of(control(pia, schoolId, "HOMEWORK", List.of("1"),
				List.of("2")), control(raj, schoolId, "HOMEWORK", List.of("*"), List.of("*"))), List.class);
		String byUser = url + "?username=" + pia + "&schoolId=" + schoolId + "&academicYear=" + YEAR;
		assertThat(call(HttpMethod.GET, byUser, admin, null, List.class).getBody())
				.extracting(c -> ((Map<?, ?>) c).get("moduleName")).containsExactlyInAnyOrder("FEES", "HOMEWORK");

		// Bulk PUT replaces pia's lists with [1, 3] and [2, 4]; the single PUT moves raj to [7]
		// and [8].
		call(HttpMethod.PUT, url + "/bulk", admin, List.of(control(pia, schoolId, "HOMEWORK", List.of("1", "3"),
				List.of("2", "4"))), List.class);
		call(HttpMethod.PUT, url, admin, control(raj, schoolId, "HOMEWORK", List.of("7"), List.of("8")), Map.class);
		List<Map<String, Object>> homework = call(HttpMethod.GET, url + "?schoolId=" + schoolId + "&academicYear="
				+ YEAR + "&moduleName=HOMEWORK", admin, null, List.class).getBody();
		// The expected strings rely on List.toString, so pia's lists print as [1, 3][2, 4].
		assertThat(homework).extracting(c -> c.get("username") + ":" + c.get("standardList") + c.get("sectionList"))
				.containsExactlyInAnyOrder(pia + ":[1, 3][2, 4]", raj + ":[7][8]");

		call(HttpMethod.DELETE, url + "?username=" + pia + "&academicYear=" + YEAR + "&moduleName=FEES", admin, null,
				Void.class);
		assertThat(call(HttpMethod.GET, byUser, admin, null, List.class).getBody())
				.extracting(c -> ((Map<?, ?>) c).get("moduleName")).containsExactly("HOMEWORK");
		// isEqualTo compares whole maps, so each scope must hold just moduleName, standardList and
		// sectionList, with FEES gone after its delete.
		assertThat(login(pia, "secret").get("scopes")).isEqualTo(
				List.of(Map.of("moduleName", "HOMEWORK", "standardList", List.of("1", "3"), "sectionList",
						List.of("2", "4"))));

		// A listing with schoolId and year but neither username nor moduleName is rejected as 400.
		assertThat(call(HttpMethod.GET, url + "?schoolId=" + schoolId + "&academicYear=" + YEAR, admin, null,
				String.class).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
		// raj never had FEES, so updating it is 404.
		assertThat(call(HttpMethod.PUT, url, admin, control(raj, schoolId, "FEES", null, null), String.class)
				.getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
	}

	@Test
	void accessRequestsAreRaisedListedApprovedIntoAccessControlAndCancelled() {
		Map<?, ?> school = createSchool(superAdminToken(), "Sara", "Request");
		Object schoolId = school.get("id");
		String admin = adminToken(school);
		String pia = addStaff(admin, schoolId, "Pia").get("username").toString();
		// Token from logging in as the new staff member, used to raise and cancel requests as the
		// requester.
		String staff = login(pia, "secret").get("authToken").toString();
		// Existing grant of standard 1, section 2 that the approval below is expected to extend.
		call(HttpMethod.POST, "/api/v1/accessControl", admin, control(pia, schoolId, "HOMEWORK", List.of("1"),
				List.of("2")), Map.class);
		String url = "/api/v1/accessRequest";
		Map<String, Object> request = new HashMap<>(Map.of("username", pia, "schoolId", schoolId, "moduleName",
				"HOMEWORK", "description", "Class three too", "academicYear", YEAR, "standardList", List.of("3"),
				"sectionList", List.of("4")));
		Map<?, ?> first = call(HttpMethod.POST, url, staff, request, Map.class).getBody();
		// Reusing the map keeps standardList [3] and sectionList [4] on the FEES request; only
		// description and module change.
		request.put("description", "And fees");
		request.put("moduleName", "FEES");
		Map<?, ?> second = call(HttpMethod.POST, url, staff, request, Map.class).getBody();
		assertThat(List.of(first.get("status"), second.get("status"))).containsOnly("PENDING");
		// The school's listing returns both requests in the order they were raised.
		assertThat(call(HttpMethod.GET, url + "?schoolId=" + schoolId, admin, null, List.class).getBody())
				.extracting(r -> ((Map<?, ?>) r).get("description")).containsExactly("Class three too", "And fees");
		// Each raised request notifies the admin, with the request id in the notification's data.
		assertThat(call(HttpMethod.GET, "/api/v1/notification", admin, null, List.class).getBody())
				.extracting(n -> ((Map<?, ?>) ((Map<?, ?>) n).get("data")).get("accessRequestId"))
				.contains(first.get("id"), second.get("id"));

		// A mutable copy of the first request with status APPROVED, sent back as the update.
		Map<String, Object> approve = new HashMap<>(map(first));
		approve.put("status", "APPROVED");
		assertThat(call(HttpMethod.PUT, url, admin, approve, Map.class).getBody().get("status")).isEqualTo("APPROVED");
		// Approval merges the requested classes into the existing HOMEWORK grant: [1] and [2] plus
		// [3] and [4] give one row with [1, 3] and [2, 4]; the unapproved FEES request adds
		// nothing.
		assertThat(call(HttpMethod.GET, "/api/v1/accessControl?username=" + pia + "&schoolId=" + schoolId
				+ "&academicYear=" + YEAR, admin, null, List.class).getBody()).singleElement()
				.satisfies(c -> assertThat(List.of(((Map<?, ?>) c).get("standardList"),
						((Map<?, ?>) c).get("sectionList"))).containsExactly(List.of("1", "3"), List.of("2", "4")));
		// The requester is notified once the request is settled.
		assertThat(call(HttpMethod.GET, "/api/v1/notification", staff, null, List.class).getBody())
				.extracting(n -> ((Map<?, ?>) ((Map<?, ?>) n).get("data")).get("message"))
				.contains("Your support request has been resolved");

		// Cancelling keeps the request: the requester's listing still shows it as CANCELLED, after
		// the approved one.
		call(HttpMethod.DELETE, url + "/" + second.get("id"), staff, null, Void.class);
		assertThat(call(HttpMethod.GET, url + "?username=" + pia, staff, null, List.class).getBody())
				.extracting(r -> ((Map<?, ?>) r).get("id") + ":" + ((Map<?, ?>) r).get("status"))
				.containsExactly(first.get("id") + ":APPROVED", second.get("id") + ":CANCELLED");

		// An unknown id such as -1 is 404.
		approve.put("id", -1);
		assertThat(call(HttpMethod.PUT, url, admin, approve, String.class).getStatusCode())
				.isEqualTo(HttpStatus.NOT_FOUND);
	}

	@Test
	void aRejectedRequestIsToldToTheRequesterNotRaisedAgain() {
		Map<?, ?> school = createSchool(superAdminToken(), "Uri", "Reject");
		Object schoolId = school.get("id");
		String admin = adminToken(school);
		String pia = addStaff(admin, schoolId, "Pia").get("username").toString();
		String staff = login(pia, "secret").get("authToken").toString();
		Map<String, Object> reject = new HashMap<>(call(HttpMethod.POST, "/api/v1/accessRequest", staff, Map.of(
				"username", pia, "schoolId", schoolId, "moduleName", "FEES", "description", "Fees please",
				"academicYear", YEAR), Map.class).getBody());
		reject.put("status", "REJECTED");
		assertThat(call(HttpMethod.PUT, "/api/v1/accessRequest", admin, reject, Map.class).getBody().get("status"))
				.isEqualTo("REJECTED");
		// A rejection notifies only the requester (UPDATE_ACCESS_REQUEST); the admin's feed holds
		// just the original RAISE_ACCESS_REQUEST for that id, so the request is not raised again.
		assertThat(notices(staff, reject.get("id"))).containsExactly("UPDATE_ACCESS_REQUEST");
		assertThat(notices(admin, reject.get("id"))).containsExactly("RAISE_ACCESS_REQUEST");
	}

	/**
	 * Notification types in the caller's feed whose data names the given access request, in feed
	 * order.
	 */
	private List<Object> notices(String token, Object accessRequestId) {
		List<Map<String, Map<?, ?>>> notifications = call(HttpMethod.GET, "/api/v1/notification", token, null,
				List.class).getBody();
		return notifications.stream().map(n -> n.get("data"))
				.filter(data -> accessRequestId.equals(data.get("accessRequestId")))
				.<Object>map(data -> data.get("notificationType")).toList();
	}

	@Test
	void approvingARequestAfterARevokeGivesOnlyTheRequestedClasses() {
		Map<?, ?> school = createSchool(superAdminToken(), "Tia", "Revoke");
		Object schoolId = school.get("id");
		String admin = adminToken(school);
		String pia = addStaff(admin, schoolId, "Pia").get("username").toString();
		call(HttpMethod.POST, "/api/v1/accessControl", admin, control(pia, schoolId, "HOMEWORK", List.of("7"),
				List.of("8")), Map.class);
		// Revokes the 7 and 8 grant, so the later approval has no grant to merge into.
		call(HttpMethod.DELETE, "/api/v1/accessControl?username=" + pia + "&academicYear=" + YEAR
				+ "&moduleName=HOMEWORK", admin, null, Void.class);
		Map<String, Object> request = new HashMap<>(Map.of("username", pia, "schoolId", schoolId, "moduleName",
				"HOMEWORK", "description", "Class nine", "academicYear", YEAR, "standardList", List.of("9"),
				"sectionList", List.of("10")));
		String staff = login(pia, "secret").get("authToken").toString();
		Map<String, Object> approve = new HashMap<>(call(HttpMethod.POST, "/api/v1/accessRequest", staff, request,
				Map.class).getBody());
		approve.put("status", "APPROVED");
		call(HttpMethod.PUT, "/api/v1/accessRequest", admin, approve, Map.class);
		// Scopes hold only the requested [9] and [10]; the revoked classes are not restored.
		assertThat(login(pia, "secret").get("scopes")).isEqualTo(List.of(Map.of("moduleName", "HOMEWORK",
				"standardList", List.of("9"), "sectionList", List.of("10"))));
	}

	@Test
	void onlyAnAdminOfTheUsersSchoolChangesHisAccessControls() {
		Map<?, ?> school = createSchool(superAdminToken(), "Uma", "Grant");
		Object schoolId = school.get("id");
		String admin = adminToken(school);
		String pia = addStaff(admin, schoolId, "Pia").get("username").toString();
		String staff = login(pia, "secret").get("authToken").toString();
		Map<?, ?> other = createSchool(superAdminToken(), "Ved", "Grant");
		String otherAdmin = adminToken(other);
		String url = "/api/v1/accessControl";
		call(HttpMethod.POST, url, admin, control(pia, schoolId, "HOMEWORK", List.of("1"), List.of("2")), Map.class);
		// A staff member cannot grant himself access: 403.
		assertThat(call(HttpMethod.POST, url, staff, control(pia, schoolId, "FEES", null, null), String.class)
				.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		// Another school's admin is refused on bulk add, update and delete alike, even naming his
		// own school id in the body, since pia belongs to the first school.
		assertThat(call(HttpMethod.POST, url + "/bulk", otherAdmin, List.of(control(pia, other.get("id"), "FEES", null,
				null)), String.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		assertThat(call(HttpMethod.PUT, url, otherAdmin, control(pia, other.get("id"), "HOMEWORK", List.of("*"),
				List.of("*")), String.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		assertThat(call(HttpMethod.DELETE, url + "?username=" + pia + "&academicYear=" + YEAR + "&moduleName=HOMEWORK",
				otherAdmin, null, String.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		// pia's scopes still show only the first grant, so none of the refused calls changed
		// anything.
		assertThat(login(pia, "secret").get("scopes")).isEqualTo(List.of(Map.of("moduleName", "HOMEWORK",
				"standardList", List.of("1"), "sectionList", List.of("2"))));
	}
}
