/*
 * Exercises the school's public module pages: about, contact, event, achievement, course and
 * gallery, plus guest contact messages. A school admin writes under
 * /api/v1/publicModule/{module}/{schoolId}, and read() fetches a module with no token and expects
 * OK, so each test also shows that reading needs no sign-in. Each test creates its own school.
 * Writes record the admin in addedBy, an update answers the merged record, and a delete is checked
 * through a later read. The last tests check that a staff member without the module scope and
 * another school's admin cannot change a module.
 */
package com.mivonia.school;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class PublicGuestTest extends ApiTestBase {

	private static final String PUBLIC = "/api/v1/publicModule/";

	private List<Map<String, Object>> read(String module, Object schoolId) {
		// A null token sends the request without signing in.
		ResponseEntity<List> response = call(HttpMethod.GET, PUBLIC + module + "/" + schoolId, null, null, List.class);
		assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
		return response.getBody();
	}

	@Test
	void adminWritesAboutAndAnyoneReadsIt() {
		Map<?, ?> school = createSchool(superAdminToken(), "Abe", "Public");
		String admin = adminToken(school);
		Object schoolId = school.get("id");
		ResponseEntity<Map> added = call(HttpMethod.POST, PUBLIC + "about/" + schoolId, admin,
				"{\"mission\":\"Learn\",\"vision\":\"Grow\",\"staffCount\":12,\"facilities\":[\"Lab\",\"Library\"]}",
				Map.class);
		assertThat(added.getStatusCode()).isEqualTo(HttpStatus.CREATED);
		Object id = added.getBody().get("id");
		// addedBy is built from the names given to createSchool and the school id, so "Abe" and
		// "Public" give "abe.public@" plus the id.
		assertThat(added.getBody().get("addedBy")).isEqualTo("abe.public@" + schoolId);

		// Read without signing in, by a school that has no logo.
		List<Map<String, Object>> abouts = read("about", schoolId);
		assertThat(abouts).singleElement().satisfies(about -> {
			assertThat(about.get("id")).isEqualTo(id);
			assertThat(about.get("mission")).isEqualTo("Learn");
			assertThat(about.get("facilities")).isEqualTo(List.of("Lab", "Library"));
			assertThat(about.get("schoolLogo")).isNull();
		});

		// The update sends only some fields with the id, and the answer still has the original
		// addedBy.
		Map<String, Object> update = Map.of("id", id, "mission", "Learn more", "staffCount", 14);
		ResponseEntity<Map> updated = call(HttpMethod.PUT, PUBLIC + "about/" + schoolId, admin, update, Map.class);
		assertThat(updated.getBody().get("mission")).isEqualTo("Learn more");
		assertThat(updated.getBody().get("addedBy")).isEqualTo("abe.public@" + schoolId);
		assertThat(read("about", schoolId)).singleElement()
				.satisfies(about -> assertThat(about.get("staffCount")).isEqualTo(14));

		call(HttpMethod.DELETE, PUBLIC + "about/" + schoolId + "/" + id, admin, null, Void.class);
		assertThat(read("about", schoolId)).isEmpty();
	}

	@Test
	void contactEventAndAchievementKeepTheContentTheAppsSend() {
		Map<?, ?> school = createSchool(superAdminToken(), "Cai", "Public");
		String admin = adminToken(school);
		Object schoolId = school.get("id");
		// The same steps run for each of the three modules, each under its own URL.
		for (String module : List.of("contact", "event", "achievement")) {
			String url = PUBLIC + module + "/" + schoolId;
			Map<String, Object> first = Map.of("title", module + " one", "phones", List.of("123", "456"),
					"details", Map.of("place", "Hall"));
			ResponseEntity<Map> added = call(HttpMethod.POST, url, admin, first, Map.class);
			assertThat(added.getStatusCode()).isEqualTo(HttpStatus.CREATED);
			// The fields posted come back at the top level of the answer, with no "content" key.
			assertThat(added.getBody()).containsAllEntriesOf(first).doesNotContainKey("content");
			Object id = added.getBody().get("id");
			Object secondId = call(HttpMethod.POST, url, admin, Map.of("title", module + " two"), Map.class)
					.getBody().get("id");
			assertThat(read(module, schoolId)).extracting(m -> m.get("title"))
					.containsExactlyInAnyOrder(module + " one", module + " two");

			Map<String, Object> update = Map.of("id", id, "title", module + " new", "phones", List.of("789"));
			// The updated record contains every field of the update.
			assertThat(call(HttpMethod.PUT, url, admin, update, Map.class).getBody()).containsAllEntriesOf(update);
			call(HttpMethod.DELETE, url + "/" + secondId, admin, null, Void.class);
			assertThat(read(module, schoolId)).singleElement().satisfies(m -> {
				assertThat(m).containsAllEntriesOf(update).containsEntry("addedBy", "cai.public@" + schoolId);
				// The update did not carry details, so the stored record no longer has them: an
				// update replaces the fields rather than merging them.
				assertThat(m.get("details")).isNull();
			});
		}
	}

	@Test
	void coursesAreAddedAndUpdatedAsAList() {
		Map<?, ?> school = createSchool(superAdminToken(), "Cole", "Public");
		String admin = adminToken(school);
		Object schoolId = school.get("id");
		String url = PUBLIC + "course/" + schoolId;
		ResponseEntity<List> added = call(HttpMethod.POST, url, admin,
				List.of(Map.of("name", "Science", "years", 2), Map.of("name", "Arts", "years", 3)), List.class);
		assertThat(added.getStatusCode()).isEqualTo(HttpStatus.CREATED);
		List<Map<String, Object>> courses = added.getBody();
		assertThat(read("course", schoolId)).extracting(c -> c.get("name")).containsExactlyInAnyOrder("Science",
				"Arts");
		List<Map<String, Object>> update = List.of(Map.of("id", courses.get(0).get("id"), "name", "Physics"),
				Map.of("id", courses.get(1).get("id"), "name", "Music"));
		// Each update names a course by id, and the answer keeps the order of the update list.
		assertThat(call(HttpMethod.PUT, url, admin, update, List.class).getBody()).extracting(c -> ((Map<?, ?>) c)
				.get("name")).containsExactly("Physics", "Music");
		call(HttpMethod.DELETE, url + "/" + courses.get(1).get("id"), admin, null, Void.class);
		assertThat(read("course", schoolId)).singleElement().satisfies(c -> assertThat(c.get("name"))
				.isEqualTo("Physics"));
	}

	@Test
	void galleryPicturesAreStoredAndGuestsReadThem() {
		Map<?, ?> school = createSchool(superAdminToken(), "Gil", "Public");
		String admin = adminToken(school);
		Object schoolId = school.get("id");
		byte[] one = "gallery picture one".getBytes();
		// Binary bytes that include a zero, so the download must match them exactly.
		byte[] two = { (byte) 0x89, 'P', 'N', 'G', 0, 7 };
		ResponseEntity<Map> added = rest.exchange(PUBLIC + "gallery/" + schoolId, HttpMethod.POST,
				VibeTest.multipart(admin, "value", "{\"title\":\"Annual day\"}", "attachments", one, "attachments",
						two), Map.class);
		assertThat(added.getStatusCode()).isEqualTo(HttpStatus.CREATED);
		// One image id is returned for each uploaded file, and the ids are kept in upload order.
		List<?> imageIds = (List<?>) added.getBody().get("imageIds");
		assertThat(imageIds).hasSize(2);
		assertThat(read("gallery", schoolId)).singleElement().satisfies(g -> {
			assertThat(g.get("title")).isEqualTo("Annual day");
			assertThat(g.get("imageIds")).isEqualTo(imageIds);
		});
		// A signed-in admin reads a picture through the general file endpoint.
		assertThat(call(HttpMethod.GET, "/files/" + imageIds.get(0), admin, null, byte[].class).getBody())
				.isEqualTo(one);
		// Guests read the pictures without signing in.
		assertThat(call(HttpMethod.GET, "/api/v1/guest/gallery/" + imageIds.get(1), null, null, byte[].class)
				.getBody()).isEqualTo(two);

		// A gallery without pictures is refused.
		ResponseEntity<String> empty = rest.exchange(PUBLIC + "gallery/" + schoolId, HttpMethod.POST,
				VibeTest.multipart(admin, "value", "{\"title\":\"Empty\"}"), String.class);
		// A gallery with a title but no files answers BAD_REQUEST.
		assertThat(empty.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);

		call(HttpMethod.DELETE, PUBLIC + "gallery/" + schoolId + "/" + added.getBody().get("id"), admin, null,
				Void.class);
		assertThat(read("gallery", schoolId)).isEmpty();
	}

	@Test
	void staffWithoutThePublicModuleScopeCannotWrite() {
		Map<?, ?> school = createSchool(superAdminToken(), "Sid", "Public");
		Object schoolId = school.get("id");
		// A staff member added by the admin lacks the public module scope.
		Map<?, ?> staff = addStaff(adminToken(school), schoolId, "Stu");
		String token = login(staff.get("username").toString(), "secret").get("authToken").toString();
		assertThat(call(HttpMethod.POST, PUBLIC + "event/" + schoolId, token, Map.of("title", "x"), String.class)
				.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		// The refused write stored nothing.
		assertThat(read("event", schoolId)).isEmpty();
	}

	@Test
	void guestsLeaveContactMessages() {
		// The guest message list is not tied to a school, so a unique mark finds this test's
		// messages among any others.
		String mark = unique();
		for (String name : List.of("Gita", "Hari")) {
			Map<String, Object> message = Map.of("name", name + mark, "email", name + "@example.com", "mobile",
					"98765", "message", "Admission for " + name);
			ResponseEntity<Map> saved = call(HttpMethod.POST, "/api/v1/guest/contact", null, message, Map.class);
			// A guest message answers OK, not CREATED, and comes back with an id.
			assertThat(saved.getStatusCode()).isEqualTo(HttpStatus.OK);
			assertThat(saved.getBody()).containsAllEntriesOf(message).containsKey("id");
		}
		List<Map<String, Object>> messages = call(HttpMethod.GET, "/api/v1/guest/contact", null, null, List.class)
				.getBody();
		// contains instead of containsExactly, because earlier messages can also be in the list.
		assertThat(messages).extracting(m -> m.get("name")).contains("Gita" + mark, "Hari" + mark);
	}

	@Test
	void anotherSchoolCanNeitherDeleteNorOverwriteAModule() {
		Map<?, ?> school = createSchool(superAdminToken(), "Ola", "Public");
		Object schoolId = school.get("id");
		Object id = call(HttpMethod.POST, PUBLIC + "event/" + schoolId, adminToken(school), Map.of("title", "Fair"), Map.class)
				.getBody().get("id");
		Map<?, ?> other = createSchool(superAdminToken(), "Pia", "Public");
		String otherAdmin = adminToken(other);
		// Both PUT and POST are tried with the first school's event id under the other school's
		// URL, and each answers NOT_FOUND.
		for (HttpMethod method : List.of(HttpMethod.PUT, HttpMethod.POST)) {
			assertThat(call(method, PUBLIC + "event/" + other.get("id"), otherAdmin, Map.of("id", id, "title", "Taken"),
					String.class).getStatusCode()).as(method.name()).isEqualTo(HttpStatus.NOT_FOUND);
		}
		// The delete's status is not checked; the read below shows the event survived.
		call(HttpMethod.DELETE, PUBLIC + "event/" + other.get("id") + "/" + id, otherAdmin, null, Void.class);
		assertThat(read("event", schoolId)).singleElement().satisfies(m -> assertThat(m.get("title")).isEqualTo("Fair"));
	}
}
