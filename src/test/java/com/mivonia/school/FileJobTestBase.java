/*
 * Test helpers for the homework file jobs, built on the API helpers of ApiTestBase. klass() builds
 * a fresh school with one class and two students, and returns their ids in a Klass. form() and
 * multipart() send a JSON part and file parts in one request. download() fetches a stored file and
 * checks the name and type it comes back with.
 */
package com.mivonia.school;

import com.mivonia.school.utils.CommonUtils;

import java.util.List;
import java.util.Map;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/** Setup for the jobs that take files: a class with two students, and multipart calls as the apps make them. */
abstract class FileJobTestBase extends ApiTestBase {

	/**
	 * One class with its school, its admin's token and the two student records, in the order they
	 * were added.
	 */
	record Klass(long schoolId, String admin, Long standardId, Long sectionId, List<Map<?, ?>> students) {
		String student(int i) {
			// The username is read from the student record that addStudent returned, so i is 0 for
			// Anu and 1 for Bala.
			return students.get(i).get("username").toString();
		}
	}

	/**
	 * Each call creates a new school, so the notifications and homework a test sees come only from
	 * that test.
	 */
	Klass klass() {
		Map<?, ?> school = createSchool(superAdminToken(), "Hema", "Nair");
		String admin = adminToken(school);
		Object staffId = addStaff(admin, school.get("id"), "Tara").get("id");
		Long sectionId = createSection(admin, school.get("id"), "A");
		Long standardId = createStandard(admin, school.get("id"), "Five", sectionId, ((Number) staffId).longValue());
		return new Klass(longId(school), admin, standardId, sectionId,
				List.of(addStudent(admin, school.get("id"), standardId, sectionId, "Anu"),
						addStudent(admin, school.get("id"), standardId, sectionId, "Bala")));
	}

	String token(String username) {
		return login(username, "secret").get("authToken").toString();
	}

	/** Binary content, so a download must come back byte for byte. */
	static byte[] bytes(String text) {
		// For example, bytes("ab") gives four bytes: 'a', 'b', a zero byte and 0xFF, so any text
		// decoding of the body would change it.
		byte[] b = (text + "\0\u00ff").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		b[b.length - 1] = (byte) 0xFF;
		return b;
	}

	/** A form with the JSON part formData and the given files (name, type, content) in attachments. */
	static MultiValueMap<String, Object> form(Object formData, Object... files) throws Exception {
		MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
		HttpHeaders json = new HttpHeaders();
		json.setContentType(MediaType.APPLICATION_JSON);
		// The form data is sent as a JSON string with its own JSON content type, so the server
		// reads this part as JSON, not as plain text.
		body.add("formData", new HttpEntity<>(CommonUtils.objectMapper.writeValueAsString(formData), json));
		// Files come as flat triples of name, type and content; a count that is not a multiple of
		// three runs past the array and throws.
		for (int i = 0; i < files.length; i += 3) {
			String name = (String) files[i];
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.parseMediaType((String) files[i + 1]));
			// The overridden filename becomes the part's filename in the request, and download()
			// later expects the same name back.
			body.add("attachments", new HttpEntity<>(new ByteArrayResource((byte[]) files[i + 2]) {
				@Override
				public String getFilename() {
					return name;
				}
			}, headers));
		}
		return body;
	}

	<T> ResponseEntity<T> multipart(HttpMethod method, String url, String token, MultiValueMap<String, Object> body,
			Class<T> type) {
		HttpHeaders headers = new HttpHeaders();
		headers.setBearerAuth(token);
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		// The exchange goes through rest directly so that the multipart content type and bearer
		// token are set here.
		return rest.exchange(url, method, new HttpEntity<>(body, headers), type);
	}

	/** Downloads a stored file; answers it after checking its name and type. */
	byte[] download(String token, Object fileId, String name, String type) {
		ResponseEntity<byte[]> file = call(HttpMethod.GET, "/files/" + fileId, token, null, byte[].class);
		// The whole type string is compared, so a returned "text/plain;charset=UTF-8" would not
		// match "text/plain".
		org.assertj.core.api.Assertions.assertThat(file.getHeaders().getContentType()).hasToString(type);
		org.assertj.core.api.Assertions.assertThat(file.getHeaders().getContentDisposition().getFilename()).isEqualTo(name);
		return file.getBody();
	}
}
