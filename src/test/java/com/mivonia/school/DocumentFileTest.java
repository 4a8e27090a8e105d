/*
 * Exercises the documents API end to end. Uploads go as multipart forms whose JSON part lists
 * document groups, with the files following in the same order as the documents. Reads go through
 * GET, and the query picks the group. Each saved document's src value is what both file download
 * and deletion use. A query with only schoolId yields the SCHOOL_DOCUMENTS group, adding
 * standardId and academicYear yields STANDARD_DOCUMENTS, and adding userId yields
 * PERSONAL_DOCUMENTS. Every test builds its own Klass, so no data is shared between tests.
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

class DocumentFileTest extends FileJobTestBase {

	static Map<String, Object> doc(String title, String type) {
		return Map.of("docTitle", title, "type", type);
	}

	/**
	 * Sends the query as given and fails the test unless the answer is 200. It returns the raw
	 * list of group maps, so callers cast entries and nested "documents" lists themselves.
	 */
	List<Map<String, Object>> documents(String token, String query) {
		ResponseEntity<List> answer = call(HttpMethod.GET, "/api/v1/documents?" + query, token, null, List.class);
		assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.OK);
		return answer.getBody();
	}

	/** Adds two school documents and one class document as the admin; answers the school's query. */
	String addSchoolAndClassDocuments(Klass k) throws Exception {
		// The first group carries only schoolId, so its two documents are school documents; the
		// second adds standardId, standard and academicYear, which makes Syllabus a class
		// document. The three files follow in document order across both groups: rules.pdf,
		// fees.txt, then syllabus.pdf.
		List<Object> groups = List.of(
				Map.of("schoolId", k.schoolId(), "documents", List.of(doc("Rules", "pdf"), doc("Fees", "txt"))),
				Map.of("schoolId", k.schoolId(), "standardId", k.standardId(), "standard", "Five", "academicYear", "2026-27",
						"documents", List.of(doc("Syllabus", "pdf"))));
		ResponseEntity<List> added = multipart(HttpMethod.POST, "/api/v1/documents", k.admin(), form(groups,
				"rules.pdf", "application/pdf", bytes("rules"), "fees.txt", "text/plain", bytes("fees"),
				"syllabus.pdf", "application/pdf", bytes("syllabus")), List.class);
		assertThat(added.getStatusCode()).isEqualTo(HttpStatus.CREATED);
		// Returned as a query prefix so callers can append standardId, academicYear or userId with
		// "&".
		return "schoolId=" + k.schoolId();
	}

	@Test
	void addsSchoolClassAndPersonalDocumentsWithTheirFiles() throws Exception {
		Klass k = klass();
		String school = addSchoolAndClassDocuments(k);
		String student = token(k.student(0));
		// With only schoolId in the query, the first group returned must be the school one.
		Map<String, Object> schoolGroup = documents(student, school).get(0);
		assertThat(schoolGroup.get("category")).isEqualTo("SCHOOL_DOCUMENTS");
		List<Map<String, Object>> schoolDocs = (List<Map<String, Object>>) schoolGroup.get("documents");
		assertThat(schoolDocs).extracting(d -> d.get("docTitle")).containsExactlyInAnyOrder("Rules", "Fees");
		assertThat(schoolDocs).allSatisfy(d -> assertThat(d.get("id")).isNotNull());
		// The two titles may come back in any order, so each file's expected name, content type
		// and bytes are picked from its title.
		for (Map<String, Object> d : schoolDocs) {
			boolean rules = d.get("docTitle").equals("Rules");
			assertThat(download(student, d.get("src"), rules ? "rules.pdf" : "fees.txt", rules ? "application/pdf" : "text/plain"))
					.isEqualTo(bytes(rules ? "rules" : "fees"));
		}
		List<Map<String, Object>> classGroups = documents(student, school + "&standardId=" + k.standardId() + "&academicYear=2026-27");
		assertThat(classGroups).singleElement().satisfies(g -> assertThat(g).containsEntry("category", "STANDARD_DOCUMENTS")
				.containsEntry("standard", "Five").containsEntry("academicYear", "2026-27"));
		Object syllabus = ((List<Map<?, ?>>) classGroups.get(0).get("documents")).get(0).get("src");
		assertThat(download(student, syllabus, "syllabus.pdf", "application/pdf")).isEqualTo(bytes("syllabus"));

		Object studentId = k.students().get(0).get("id");
		// The student posts personal documents for their own userId, which is accepted, whereas a
		// school document from a student is refused.
		List<Object> personal = List.of(Map.of("schoolId", k.schoolId(), "userId", studentId,
				"documents", List.of(doc("Id card", "png"), doc("Report", "txt"))));
		assertThat(multipart(HttpMethod.POST, "/api/v1/documents", student, form(personal,
				"id.png", "image/png", bytes("card"), "report.txt", "text/plain", bytes("report")), String.class)
				.getStatusCode()).isEqualTo(HttpStatus.CREATED);
		List<Map<String, Object>> mine = documents(student, school + "&userId=" + studentId);
		assertThat(mine).singleElement().satisfies(g -> assertThat(g).containsEntry("category", "PERSONAL_DOCUMENTS"));
		assertThat((List<Map<String, Object>>) mine.get(0).get("documents")).extracting(d -> d.get("docTitle"))
				.containsExactlyInAnyOrder("Id card", "Report");
	}

	@Test
	void refusesFewerFilesThanDocumentsAndAnotherUsersPersonalDocuments() throws Exception {
		Klass k = klass();
		List<Object> groups = List.of(Map.of("schoolId", k.schoolId(), "documents", List.of(doc("Rules", "pdf"), doc("Fees", "txt"))));
		ResponseEntity<String> fewer = multipart(HttpMethod.POST, "/api/v1/documents", k.admin(),
				form(groups, "rules.pdf", "application/pdf", bytes("rules")), String.class);
		assertThat(fewer.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
		// One file was sent for two documents. The error body must carry both "(1)" and "(2)", and
		// the school listing must stay empty afterwards.
		assertThat(fewer.getBody()).contains("(1)", "(2)");
		assertThat(documents(k.admin(), "schoolId=" + k.schoolId())).isEmpty();
		// Student 0 asking for student 1's personal documents is refused with 403 rather than
		// given an empty list.
		assertThat(call(HttpMethod.GET, "/api/v1/documents?schoolId=" + k.schoolId() + "&userId=" + k.students().get(1).get("id"),
				token(k.student(0)), null, String.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
	}

	@Test
	void refusesASchoolDocumentFromAStudent() throws Exception {
		Klass k = klass();
		List<Object> groups = List.of(Map.of("schoolId", k.schoolId(), "documents", List.of(doc("Rules", "pdf"))));
		assertThat(multipart(HttpMethod.POST, "/api/v1/documents", token(k.student(0)),
				form(groups, "rules.pdf", "application/pdf", bytes("rules")), String.class).getStatusCode())
				.isEqualTo(HttpStatus.FORBIDDEN);
		assertThat(documents(k.admin(), "schoolId=" + k.schoolId())).isEmpty();
	}

	@Test
	void updatesDetailsAndDeletesOneDocumentWithItsFile() throws Exception {
		Klass k = klass();
		String school = addSchoolAndClassDocuments(k);
		// Copies the group and each document so titles can be rewritten, e.g. "Rules" becomes
		// "Rules 2027", while id and src stay as read.
		Map<String, Object> group = new HashMap<>(documents(k.admin(), school).get(0));
		List<Map<String, Object>> docs = ((List<Map<String, Object>>) group.get("documents")).stream().map(d -> {
			Map<String, Object> renamed = new HashMap<>(d);
			renamed.put("docTitle", d.get("docTitle") + " 2027");
			return renamed;
		}).toList();
		group.put("documents", docs);
		// Without a token the update is refused with 403.
		assertThat(call(HttpMethod.PUT, "/api/v1/documents", null, List.of(group), String.class).getStatusCode())
				.isEqualTo(HttpStatus.FORBIDDEN);
		assertThat(call(HttpMethod.PUT, "/api/v1/documents", k.admin(), List.of(group), String.class).getStatusCode())
				.isEqualTo(HttpStatus.OK);
		List<Map<String, Object>> updated = (List<Map<String, Object>>) documents(k.admin(), school).get(0).get("documents");
		// The stored documents must equal the renamed copies field for field, so the update
		// changes titles without touching id or src.
		assertThat(updated).containsExactlyInAnyOrderElementsOf(docs);
		// After the update the row keeps its creator and creation time and also records who
		// updated it.
		assertThat(jdbc.queryForObject("SELECT created_by IS NOT NULL AND created_dt IS NOT NULL AND updated_by IS NOT NULL FROM "
				+ "commonschooladm.school_document WHERE id = ?", Boolean.class, docs.get(1).get("id"))).isTrue();

		// Deletion is addressed by the document's src, not its id. Afterwards that file answers
		// 404 under /files/, while the other document's file is still served.
		Object gone = docs.get(0).get("src");
		assertThat(call(HttpMethod.DELETE, "/api/v1/documents/" + gone, k.admin(), null, String.class).getStatusCode())
				.isEqualTo(HttpStatus.OK);
		assertThat((List<Map<String, Object>>) documents(k.admin(), school).get(0).get("documents")).containsExactly(docs.get(1));
		assertThat(call(HttpMethod.GET, "/files/" + gone, k.admin(), null, byte[].class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
		assertThat(call(HttpMethod.GET, "/files/" + docs.get(1).get("src"), k.admin(), null, byte[].class).getStatusCode())
				.isEqualTo(HttpStatus.OK);
	}

	@Test
	void updateLeavesAnotherSchoolsDocumentsAlone() throws Exception {
		Klass k = klass();
		String school = addSchoolAndClassDocuments(k);
		List<Map<String, Object>> before = documents(k.admin(), school);
		// A second school's admin moves the group to their own schoolId but keeps the first
		// school's document ids. Both the update and the delete by src are refused, and the first
		// school's listing must come back exactly as before.
		Map<?, ?> other = createSchool(superAdminToken(), "Olga", "Nair");
		String otherAdmin = adminToken(other);
		Map<String, Object> group = new HashMap<>(before.get(0));
		group.put("schoolId", other.get("id"));
		assertThat(call(HttpMethod.PUT, "/api/v1/documents", otherAdmin, List.of(group), String.class).getStatusCode())
				.isEqualTo(HttpStatus.FORBIDDEN);
		Object src = ((List<Map<String, Object>>) before.get(0).get("documents")).get(0).get("src");
		assertThat(call(HttpMethod.DELETE, "/api/v1/documents/" + src, otherAdmin, null, String.class).getStatusCode())
				.isEqualTo(HttpStatus.FORBIDDEN);
		assertThat(documents(k.admin(), school)).isEqualTo(before);
	}
}
