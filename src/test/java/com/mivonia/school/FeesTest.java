/*
 * Covers the fees API over HTTP. An admin saves a student's yearly fees with components and
 * payment terms, or saves class-level fees that are copied into each student's fees. The tests
 * check which reads and changes students, teachers and other schools are allowed or refused. Each
 * test builds a fresh SchoolClass, whose initializers create a school, its admin, a teacher, a
 * section, a standard and two students in that order. Due and payment notices are read back by
 * logging in as the student.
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

class FeesTest extends ApiTestBase {

	/** A school with one class and two students, signed in as its admin. */
	private class SchoolClass {
		final Map<?, ?> school = createSchool(superAdminToken(), "Fees", "Admin" + unique());
		final Object schoolId = school.get("id");
		final String admin = adminToken(school);
		final Map<?, ?> staff = addStaff(admin, schoolId, "Teacher");
		final Long sectionId = createSection(admin, schoolId, "A");
		final Long standardId = createStandard(admin, schoolId, "Grade 5", sectionId, longId(staff));
		final Map<?, ?> asha = addStudent(admin, schoolId, standardId, sectionId, "Asha");
		final Map<?, ?> ravi = addStudent(admin, schoolId, standardId, sectionId, "Ravi");

		/** Adds two open terms of fees for the student; answers the saved fees. */
		Map<String, Object> addFees(Map<?, ?> student) {
			// The total 30000 equals the two components, 25000 + 5000, and the two terms of 15000
			// each from term(). Both terms start open.
			Map<String, Object> fees = Map.of("studentId", student.get("id"), "schoolId", schoolId, "academicYear", "2026-27",
					"academicFees", "30000", "components", Map.of("Tuition", "25000", "Transport", "5000"), "terms", List.of(
							term("Term 1", "2026-07-15 00:00:00"), term("Term 2", "2026-11-15 00:00:00")));
			ResponseEntity<Map> saved = call(HttpMethod.POST, "/api/v1/fees", admin, fees, Map.class);
			assertThat(saved.getStatusCode()).isEqualTo(HttpStatus.CREATED);
			return saved.getBody();
		}

		/**
		 * Returns the whole answer so callers can check a refusal or a null body with any token.
		 */
		ResponseEntity<Map> studentFees(Map<?, ?> student, String token) {
			return call(HttpMethod.GET, "/api/v1/fees?academicYear=2026-27&schoolId=" + schoolId + "&studentId="
					+ student.get("id"), token, null, Map.class);
		}

		ResponseEntity<Map> addStandardFees() {
			// Class fees put their terms under "feesTerms" rather than "terms". The answer is
			// returned unchecked so a test can see a refused second post.
			Map<String, Object> fees = Map.of("schoolId", schoolId, "standardId", standardId, "sectionId", sectionId,
					"academicYear", "2026-27", "academicFees", "20000", "components", Map.of("Tuition", "20000"), "feesTerms",
					List.of(term("Term 1", "2026-07-01 00:00:00"), term("Term 2", "2026-12-01 00:00:00")));
			return call(HttpMethod.POST, "/api/v1/fees/standard", admin, fees, Map.class);
		}

		String classQuery() {
			return "standardId=" + standardId + "&sectionId=" + sectionId + "&schoolId=" + schoolId + "&academicYear=2026-27";
		}
	}

	/**
	 * Every term asks for 15000 and starts open; only the name and planned date vary.
	 */
	private static Map<String, Object> term(String name, String plannedDate) {
		return Map.of("term", name, "amountToBePaid", "15000", "plannedDate", plannedDate, "open", true);
	}

	/**
	 * The key is "terms" for a student's fees and "feesTerms" for class fees.
	 */
	private static List<Map<String, Object>> terms(Map<?, ?> fees, String key) {
		return (List<Map<String, Object>>) fees.get(key);
	}

	/**
	 * Signs in with the password "secret" and returns the auth token.
	 */
	private String token(Map<?, ?> user) {
		return login(user.get("username").toString(), "secret").get("authToken").toString();
	}

	private List<String> notices(Map<?, ?> user) {
		List<Map<String, Object>> notifications = call(HttpMethod.GET, "/api/v1/notification", token(user), null, List.class)
				.getBody();
		return notifications.stream().map(n -> n.get("data").toString()).toList();
	}

	@Test
	void addFeesWithTermsNotifiesTheStudentOfEachTerm() {
		SchoolClass c = new SchoolClass();
		// A student posting fees for themself is refused.
		assertThat(call(HttpMethod.POST, "/api/v1/fees", token(c.asha), Map.of("studentId", c.asha.get("id"), "schoolId",
				c.schoolId), String.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		Map<String, Object> fees = c.addFees(c.asha);
		assertThat(fees.get("id")).isNotNull();
		assertThat(fees.get("components")).isEqualTo(Map.of("Tuition", "25000", "Transport", "5000"));
		assertThat(terms(fees, "terms")).extracting(t -> t.get("term") + " " + t.get("plannedDate") + " " + t.get("open"))
				.containsExactlyInAnyOrder("Term 1 2026-07-15 00:00:00 true", "Term 2 2026-11-15 00:00:00 true");
		// Planned dates 2026-07-15 and 2026-11-15 appear in the notices as "15th Jul" and "15th
		// Nov".
		assertThat(notices(c.asha)).anySatisfy(n -> assertThat(n).contains("Your term: Term 1 fee is due on 15th Jul"))
				.anySatisfy(n -> assertThat(n).contains("Your term: Term 2 fee is due on 15th Nov"));
	}

	@Test
	void studentReadsOwnFeesButNotAnothers() {
		SchoolClass c = new SchoolClass();
		Object feesId = c.addFees(c.asha).get("id");
		c.addFees(c.ravi);
		Map<?, ?> own = c.studentFees(c.asha, token(c.asha)).getBody();
		assertThat(own.get("id")).isEqualTo(feesId);
		assertThat(own.get("academicFees")).isEqualTo("30000");
		assertThat(terms(own, "terms")).hasSize(2);
		// Asha may read her own fees, but asking for Ravi's is refused.
		assertThat(call(HttpMethod.GET, "/api/v1/fees?academicYear=2026-27&schoolId=" + c.schoolId + "&studentId="
				+ c.ravi.get("id"), token(c.asha), null, String.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
	}

	@Test
	void updateFeesNotifiesTheStudentOfAPaidTerm() {
		SchoolClass c = new SchoolClass();
		Map<String, Object> fees = new HashMap<>(c.addFees(c.asha));
		// created_dt is read as text before and after the update and must not change.
		String created = "SELECT created_dt::text FROM commonschooladm.student_fees WHERE id = ?";
		String createdDate = jdbc.queryForObject(created, String.class, longId(fees));
		// Term 1 becomes closed and paid 15000 by UPI; Term 2 is passed back untouched.
		List<Map<String, Object>> terms = terms(fees, "terms").stream().map(t -> {
			Map<String, Object> term = new HashMap<>(t);
			if ("Term 1".equals(t.get("term"))) {
				term.putAll(Map.of("open", false, "paidAmount", "15000", "paidVia", "UPI", "paidDate", "2026-07-10 10:00:00"));
			}
			return term;
		}).toList();
		fees.put("terms", terms);
		Map<?, ?> updated = call(HttpMethod.PUT, "/api/v1/fees", c.admin, fees, Map.class).getBody();
		assertThat(updated.get("id")).isEqualTo(fees.get("id"));
		// Term 2 has no paidVia, so string concatenation turns it into "null".
		assertThat(terms(updated, "terms")).extracting(t -> t.get("term") + " " + t.get("open") + " " + t.get("paidVia"))
				.containsExactlyInAnyOrder("Term 1 false UPI", "Term 2 true null");
		// Exactly one payment notice is sent, for the term that was paid.
		assertThat(notices(c.asha).stream().filter(n -> n.contains("is received"))).singleElement()
				.satisfies(n -> assertThat(n).contains("Your payment of 15000 for the Tterm: Term 1 is received."));
		assertThat(jdbc.queryForObject(created, String.class, longId(fees))).isEqualTo(createdDate);
	}

	@Test
	void deleteStudentFeesWithItsTermsButNotFromAnotherSchool() {
		SchoolClass c = new SchoolClass();
		Object feesId = c.addFees(c.asha).get("id");
		Map<?, ?> other = createSchool(superAdminToken(), "Else", "Admin" + unique());
		// Another school's admin gets 404, not 403, and Asha's fees remain. The school's own
		// delete then removes the fees and every row of their terms.
		assertThat(call(HttpMethod.DELETE, "/api/v1/fees/studentFees/" + feesId + "?schoolId=" + other.get("id"), adminToken(other),
				null, String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
		assertThat(c.studentFees(c.asha, c.admin).getBody()).isNotNull();
		assertThat(call(HttpMethod.DELETE, "/api/v1/fees/studentFees/" + feesId + "?schoolId=" + c.schoolId, c.admin, null,
				String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(c.studentFees(c.asha, c.admin).getBody()).isNull();
		assertThat(jdbc.queryForObject("SELECT count(*) FROM commonschooladm.fees_terms WHERE student_fees_id = ?", Long.class,
				feesId)).isZero();
	}

	@Test
	void deleteOneTerm() {
		SchoolClass c = new SchoolClass();
		Map<String, Object> fees = c.addFees(c.asha);
		Object termId = terms(fees, "terms").stream().filter(t -> "Term 1".equals(t.get("term"))).findFirst().get().get("id");
		Map<?, ?> other = createSchool(superAdminToken(), "Else", "Admin" + unique());
		// A term id given under another school is not found; under its own school only that one
		// term is removed.
		assertThat(call(HttpMethod.DELETE, "/api/v1/fees/feesTerm/" + termId + "?schoolId=" + other.get("id"), adminToken(other),
				null, String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
		assertThat(call(HttpMethod.DELETE, "/api/v1/fees/feesTerm/" + termId + "?schoolId=" + c.schoolId, c.admin, null,
				String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(terms(c.studentFees(c.asha, c.admin).getBody(), "terms")).extracting(t -> t.get("term"))
				.containsExactly("Term 2");
	}

	@Test
	void standardFeesAreCopiedToEachStudentOnce() {
		SchoolClass c = new SchoolClass();
		ResponseEntity<Map> saved = c.addStandardFees();
		assertThat(saved.getStatusCode()).isEqualTo(HttpStatus.CREATED);
		// Class terms come back in the order sent. Each student's copy holds the class components
		// and term dates.
		assertThat(terms(saved.getBody(), "feesTerms")).extracting(t -> t.get("term")).containsExactly("Term 1", "Term 2");
		for (Map<?, ?> student : List.of(c.asha, c.ravi)) {
			Map<?, ?> fees = c.studentFees(student, c.admin).getBody();
			assertThat(fees.get("components")).isEqualTo(Map.of("Tuition", "20000"));
			assertThat(terms(fees, "terms")).extracting(t -> t.get("term") + " " + t.get("plannedDate"))
					.containsExactlyInAnyOrder("Term 1 2026-07-01 00:00:00", "Term 2 2026-12-01 00:00:00");
		}
		// A second post for the same class and year is refused with 400, even though it carries no
		// components or terms.
		ResponseEntity<String> again = call(HttpMethod.POST, "/api/v1/fees/standard", c.admin, Map.of("schoolId", c.schoolId,
				"standardId", c.standardId, "sectionId", c.sectionId, "academicYear", "2026-27"), String.class);
		assertThat(again.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
	}

	@Test
	void standardFeesTermsCarryTheirOwnIds() {
		SchoolClass c = new SchoolClass();
		// Before any class fees exist, the read answers with no body.
		assertThat(call(HttpMethod.GET, "/api/v1/fees/standard?" + c.classQuery(), c.admin, null, Map.class).getBody()).isNull();
		c.addStandardFees();
		Map<?, ?> fees = call(HttpMethod.GET, "/api/v1/fees/standard?" + c.classQuery(), c.admin, null, Map.class).getBody();
		assertThat(fees.get("academicFees")).isEqualTo("20000");
		// The returned term ids must match the ids stored for these class fees, two in all.
		List<Long> termIds = jdbc.queryForList("SELECT id FROM commonschooladm.standard_fees_terms WHERE standard_fees_id = ?",
				Long.class, longId(fees));
		assertThat(terms(fees, "feesTerms")).extracting(t -> longId(t))
				.containsExactlyInAnyOrderElementsOf(termIds).hasSize(2);
	}

	@Test
	void feesOfAClassStudentsAsTheirTeacher() {
		SchoolClass c = new SchoolClass();
		c.addFees(c.asha);
		c.addFees(c.ravi);
		addStudent(c.admin, c.schoolId, c.standardId, c.sectionId, "Mira");
		// Read with the teacher's token. Mira has no fees, so only Asha and Ravi appear, each with
		// two terms.
		List<Map<String, Object>> fees = call(HttpMethod.GET, "/api/v1/fees/students?" + c.classQuery(), token(c.staff), null,
				List.class).getBody();
		assertThat(fees).extracting(f -> ((Number) f.get("studentId")).longValue()).containsExactlyInAnyOrder(
				longId(c.asha), longId(c.ravi));
		assertThat(fees).allSatisfy(f -> assertThat(terms(f, "terms")).hasSize(2));
		String otherAdmin = adminToken(createSchool(superAdminToken(), "Else", "Admin" + unique()));
		assertThat(call(HttpMethod.GET, "/api/v1/fees/students?" + c.classQuery(), otherAdmin, null, String.class)
				.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
	}

	@Test
	void anotherSchoolNeitherReadsStandardFeesNorTakesOverFeesOrTerms() {
		SchoolClass c = new SchoolClass();
		c.addStandardFees();
		// A second SchoolClass is a separate school. Its admin may neither read the first school's
		// class fees nor update fees using the first school's ids.
		SchoolClass o = new SchoolClass();
		assertThat(call(HttpMethod.GET, "/api/v1/fees/standard?" + c.classQuery(), o.admin, null, String.class).getStatusCode())
				.isEqualTo(HttpStatus.FORBIDDEN);
		Map<?, ?> ashaFees = c.studentFees(c.asha, c.admin).getBody();
		Map<String, Object> own = new HashMap<>(o.addFees(o.asha));
		// The other school's own fees, sent with a term id taken from Asha's copied fees, answer
		// 404.
		own.put("terms", List.of(terms(ashaFees, "terms").get(0)));
		assertThat(call(HttpMethod.PUT, "/api/v1/fees", o.admin, own, String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
		Map<String, Object> taken = new HashMap<>(own);
		// Asha's fees id paired with the other school's student also answers 404, and Asha's fees
		// must read back unchanged.
		taken.putAll(Map.of("id", ashaFees.get("id"), "studentId", o.ravi.get("id"), "terms", List.of()));
		assertThat(call(HttpMethod.PUT, "/api/v1/fees", o.admin, taken, String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
		assertThat(c.studentFees(c.asha, c.admin).getBody()).isEqualTo(ashaFees);
	}
}
