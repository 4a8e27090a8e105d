/*
 * Tests the homework endpoints, where an admin posts homework as a JSON part with file
 * attachments, and students of the class read it. Each test builds its own class with klass(). It
 * adds homework with add() and reads the class list with list(), and both use the same school,
 * standard and section ids. The tests check the order in which file ids are stored and returned
 * across updates, notifications to each student, status changes and deletes, and refusals for
 * students, another section and another school.
 */
package com.mivonia.school;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class HomeworkTest extends FileJobTestBase {

	static Map<String, Object> homework(Klass k, String name, Object... attachments) {
		// A mutable map, so a test can change the school before sending it.
		Map<String, Object> homework = new HashMap<>(Map.of("schoolId", k.schoolId(), "standardId", k.standardId(),
				"sectionId", k.sectionId(), "taskName", name, "taskDesc", "Read chapter 2", "taskTime",
				"2026-07-01 09:00:00", "taskDue", "2026-07-03 17:30:00", "status", "OPEN", "subjectName", "Maths"));
		// The attachments key is left out when there are no ids to keep. Otherwise it holds the
		// file ids that an update should keep.
		if (attachments.length > 0) {
			homework.put("attachments", attachments);
		}
		return homework;
	}

	static String classQuery(Klass k) {
		return "schoolId=" + k.schoolId() + "&standardId=" + k.standardId() + "&sectionId=" + k.sectionId();
	}

	Map<?, ?> add(Klass k, String name, Object... files) throws Exception {
		// The posting admin is the class's admin token, and the server must answer CREATED.
		ResponseEntity<Map> added = multipart(HttpMethod.POST, "/api/v1/homework", k.admin(), form(homework(k, name), files), Map.class);
		assertThat(added.getStatusCode()).isEqualTo(HttpStatus.CREATED);
		return added.getBody();
	}

	List<Map<?, ?>> list(Klass k, String token) {
		return call(HttpMethod.GET, "/api/v1/homework?" + classQuery(k), token, null, List.class).getBody();
	}

	@Test
	void addStoresFilesAndNotifiesTheClass() throws Exception {
		Klass k = klass();
		// The two files are sent in this order, and the returned attachment ids keep it: the first
		// id is sums.txt and the second is table.pdf.
		Map<?, ?> added = add(k, "Sums", "sums.txt", "text/plain", bytes("first"), "table.pdf", "application/pdf", bytes("second"));
		List<?> fileIds = (List<?>) added.get("attachments");
		assertThat(fileIds).hasSize(2);
		assertThat(download(k.admin(), fileIds.get(0), "sums.txt", "text/plain")).isEqualTo(bytes("first"));
		assertThat(download(k.admin(), fileIds.get(1), "table.pdf", "application/pdf")).isEqualTo(bytes("second"));
		for (int i = 0; i < 2; i++) {
			String student = token(k.student(i));
			// Both students see the one homework with the same ids in the same order.
			assertThat(list(k, student)).singleElement().satisfies(h -> assertThat(h.get("attachments")).isEqualTo(fileIds));
			List<Map<?, ?>> notes = call(HttpMethod.GET, "/api/v1/notification", student, null, List.class).getBody();
			// The class is new, so each student has exactly one notification, and it points to
			// this homework.
			assertThat(notes).singleElement().satisfies(n -> assertThat(((Map<?, ?>) n.get("data")).get("homeworkId")).isEqualTo(added.get("id")));
		}
	}

	@Test
	void updateAddsNewFilesAfterTheOldOnesEvenWhenThereWereNone() throws Exception {
		Klass k = klass();
		Object id = add(k, "Essay").get("id");
		// The homework had no files, and this update adds two.
		ResponseEntity<Map> first = multipart(HttpMethod.PUT, "/api/v1/homework?id=" + id, k.admin(), form(homework(k, "Essay 2"),
				"a.txt", "text/plain", bytes("a"), "b.txt", "text/plain", bytes("b")), Map.class);
		assertThat(first.getStatusCode()).isEqualTo(HttpStatus.OK);
		List<?> oldIds = (List<?>) first.getBody().get("attachments");
		assertThat(oldIds).hasSize(2);
		ResponseEntity<Map> second = multipart(HttpMethod.PUT, "/api/v1/homework?id=" + id, k.admin(),
				form(homework(k, "Essay 3", oldIds.toArray()), "c.png", "image/png", bytes("c")), Map.class);
		assertThat(second.getStatusCode()).isEqualTo(HttpStatus.OK);
		List<Object> ids = (List<Object>) list(k, k.admin()).get(0).get("attachments");
		// Three ids in all: the two old ones first and the new png last, the same as the update
		// returned.
		assertThat(ids).hasSize(3).startsWith(oldIds.toArray()).isEqualTo(second.getBody().get("attachments"));
		assertThat(list(k, k.admin()).get(0).get("taskName")).isEqualTo("Essay 3");
		assertThat(download(k.admin(), ids.get(2), "c.png", "image/png")).isEqualTo(bytes("c"));
	}

	@Test
	void statusChangeAndDeleteActOnOneHomeworkOfTheList() throws Exception {
		Klass k = klass();
		Object sums = add(k, "Sums").get("id");
		Object essay = add(k, "Essay").get("id");
		// The status is changed through a path id with the class in the query, not through a
		// multipart update.
		assertThat(call(HttpMethod.PUT, "/api/v1/homework/" + sums + "?status=DONE&" + classQuery(k), k.admin(), null, String.class)
				.getStatusCode()).isEqualTo(HttpStatus.OK);
		String student = token(k.student(0));
		assertThat(list(k, student)).extracting(h -> h.get("taskName") + ":" + h.get("status"))
				.containsExactlyInAnyOrder("Sums:DONE", "Essay:OPEN");
		assertThat(call(HttpMethod.DELETE, "/api/v1/homework/" + essay + "?" + classQuery(k), k.admin(), null, String.class)
				.getStatusCode()).isEqualTo(HttpStatus.OK);
		// After the delete only Sums is left, and its status change stays.
		assertThat(list(k, student)).extracting(h -> (Object) h.get("id")).containsExactly(sums);
	}

	@Test
	void refusesStudentsWritesAndHomeworkOfAnotherClass() throws Exception {
		Klass k = klass();
		Object id = add(k, "Sums").get("id");
		String student = token(k.student(0));
		assertThat(multipart(HttpMethod.POST, "/api/v1/homework", student, form(homework(k, "Mine")), String.class)
				.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		assertThat(call(HttpMethod.PUT, "/api/v1/homework/" + id + "?status=DONE&" + classQuery(k), student, null, String.class)
				.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		// The section id is one past the class's own, which is a section the student does not
		// belong to.
		String otherSection = "?schoolId=" + k.schoolId() + "&standardId=" + k.standardId() + "&sectionId=" + (k.sectionId() + 1);
		assertThat(call(HttpMethod.GET, "/api/v1/homework" + otherSection, student, null, String.class).getStatusCode())
				.isEqualTo(HttpStatus.FORBIDDEN);
		// For the admin, the homework is not found under the wrong section, so it is not deleted.
		assertThat(call(HttpMethod.DELETE, "/api/v1/homework/" + id + otherSection, k.admin(), null, String.class)
				.getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
		// No homework has id -1, so the update answers NOT_FOUND.
		assertThat(multipart(HttpMethod.PUT, "/api/v1/homework?id=-1", k.admin(), form(homework(k, "Lost")), String.class)
				.getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
		// After all the refused calls the student still sees only the first homework.
		assertThat(list(k, student)).extracting(h -> (Object) h.get("taskName")).containsExactly("Sums");
	}

	@Test
	void anotherSchoolCanNeitherUpdateNorMarkHomework() throws Exception {
		Klass k = klass();
		Object id = add(k, "Sums").get("id");
		Map<?, ?> other = createSchool(superAdminToken(), "Olga", "Nair");
		String otherAdmin = adminToken(other);
		Map<String, Object> moved = homework(k, "Moved");
		// Moving the homework to the other admin's school is refused, even though that admin owns
		// the school named in the body.
		moved.put("schoolId", other.get("id"));
		assertThat(multipart(HttpMethod.PUT, "/api/v1/homework?id=" + id, otherAdmin, form(moved), String.class).getStatusCode())
				.isEqualTo(HttpStatus.FORBIDDEN);
		String otherClass = "?status=DONE&schoolId=" + other.get("id") + "&standardId=" + k.standardId() + "&sectionId=" + k.sectionId();
		assertThat(call(HttpMethod.PUT, "/api/v1/homework/" + id + otherClass, otherAdmin, null, String.class).getStatusCode())
				.isEqualTo(HttpStatus.FORBIDDEN);
		// The homework keeps its name and its OPEN status.
		assertThat(list(k, k.admin())).extracting(h -> h.get("taskName") + ":" + h.get("status")).containsExactly("Sums:OPEN");
	}
}
