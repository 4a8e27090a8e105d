package com.mivonia.school;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

class VibeTest extends ApiTestBase {

	/** A multipart body as the apps send it: String values as text parts, byte[] values as files. */
	static HttpEntity<MultiValueMap<String, Object>> multipart(String token, Object... namesAndValues) {
		MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			Object value = namesAndValues[i + 1];
			if (value instanceof byte[] bytes) {
				String filename = "picture" + i + ".png";
				value = new ByteArrayResource(bytes) {
					@Override
					public String getFilename() {
						return filename;
					}
				};
			}
			body.add((String) namesAndValues[i], value);
		}
		HttpHeaders headers = new HttpHeaders();
		if (token != null) {
			headers.setBearerAuth(token);
		}
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		return new HttpEntity<>(body, headers);
	}

	private ResponseEntity<Map> sendVibe(HttpMethod method, String token, String formData, byte[]... pictures) {
		Object[] parts = new Object[2 + 2 * pictures.length];
		parts[0] = "formData";
		parts[1] = formData;
		for (int i = 0; i < pictures.length; i++) {
			parts[2 + 2 * i] = "vibePics";
			parts[3 + 2 * i] = pictures[i];
		}
		return rest.exchange("/api/v1/vibes", method, multipart(token, parts), Map.class);
	}

	private byte[] file(String token, Object fileId) {
		ResponseEntity<byte[]> response = call(HttpMethod.GET, "/files/" + fileId, token, null, byte[].class);
		assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
		return response.getBody();
	}

	@Test
	void adminPostsAndUpdatesVibesWithPicturesStoredInDrive() {
		Map<?, ?> school = createSchool(superAdminToken(), "Vera", "Vibe");
		String admin = adminToken(school);
		Object schoolId = school.get("id");
		byte[] one = "first picture".getBytes();
		byte[] two = { 0, 1, 2, (byte) 255, 13, 10 };
		ResponseEntity<Map> posted = sendVibe(HttpMethod.POST, admin,
				"{\"schoolId\":" + schoolId + ",\"title\":\"Sports day\",\"likesEnabled\":true}", one, two);
		assertThat(posted.getStatusCode()).isEqualTo(HttpStatus.CREATED);
		List<Object> images = (List<Object>) posted.getBody().get("images");
		assertThat(images).hasSize(2);
		assertThat(file(admin, images.get(0))).isEqualTo(one);
		assertThat(file(admin, images.get(1))).isEqualTo(two);
		ResponseEntity<Map> plain = sendVibe(HttpMethod.POST, admin,
				"{\"schoolId\":" + schoolId + ",\"title\":\"No pictures\"}");
		assertThat(plain.getStatusCode()).isEqualTo(HttpStatus.CREATED);
		assertThat(plain.getBody().get("images")).isNull();

		List<Map<String, Object>> vibes = call(HttpMethod.GET, "/api/v1/vibes/" + schoolId, admin, null, List.class)
				.getBody();
		assertThat(vibes).extracting(v -> v.get("title")).containsExactlyInAnyOrder("Sports day", "No pictures");
		assertThat(vibes).filteredOn(v -> "Sports day".equals(v.get("title"))).singleElement()
				.satisfies(v -> assertThat(v.get("images")).isEqualTo(images));

		// New pictures come after the old ones, which the app sends back in formData.
		byte[] three = "third".getBytes();
		ResponseEntity<Map> updated = sendVibe(HttpMethod.PUT, admin, "{\"id\":" + posted.getBody().get("id")
				+ ",\"schoolId\":" + schoolId + ",\"title\":\"Sports day!\",\"images\":[\"" + images.get(0) + "\",\""
				+ images.get(1) + "\"]}", three);
		assertThat(updated.getStatusCode()).isEqualTo(HttpStatus.OK);
		List<Object> updatedImages = (List<Object>) updated.getBody().get("images");
		assertThat(updatedImages).hasSize(3).startsWith(images.get(0), images.get(1));
		assertThat(file(admin, updatedImages.get(2))).isEqualTo(three);

		// A vibe without pictures (images null) takes its first ones on update.
		ResponseEntity<Map> firstPictures = sendVibe(HttpMethod.PUT, admin, "{\"id\":" + plain.getBody().get("id")
				+ ",\"schoolId\":" + schoolId + ",\"title\":\"Now with pictures\"}", one, three);
		assertThat(firstPictures.getStatusCode()).isEqualTo(HttpStatus.OK);
		List<?> added = (List<?>) firstPictures.getBody().get("images");
		assertThat(added).hasSize(2);
		assertThat(file(admin, added.get(0))).isEqualTo(one);
		assertThat(file(admin, added.get(1))).isEqualTo(three);
		assertThat(call(HttpMethod.GET, "/api/v1/vibes/" + schoolId, admin, null, List.class).getBody())
				.anySatisfy(v -> assertThat(((Map<?, ?>) v).get("images")).isEqualTo(added));
	}

	@Test
	void membersCommentAndLikeAndTheAdminDeletes() {
		Map<?, ?> school = createSchool(superAdminToken(), "Cora", "Vibe");
		String admin = adminToken(school);
		Object schoolId = school.get("id");
		Map<?, ?> staff = addStaff(admin, schoolId, "Sam");
		String staffName = staff.get("username").toString();
		String staffToken = login(staffName, "secret").get("authToken").toString();
		Object vibeId = sendVibe(HttpMethod.POST, admin, "{\"schoolId\":" + schoolId + ",\"title\":\"Trip\"}")
				.getBody().get("id");
		String comments = "/api/v1/vibes/comments?schoolId=" + schoolId;

		// Two chains: a root with a reply, a reply to that reply and a second reply to the root; and a root
		// without replies.
		Map<?, ?> root = comment(staffToken, comments, vibeId, null, "Nice", staffName);
		Map<?, ?> reply = comment(staffToken, comments, vibeId, root.get("id"), "Thanks", staffName);
		Map<?, ?> replyToReply = comment(staffToken, comments, vibeId, reply.get("id"), "Welcome", staffName);
		Map<?, ?> secondReply = comment(staffToken, comments, vibeId, root.get("id"), "Me too", staffName);
		Map<?, ?> other = comment(staffToken, comments, vibeId, null, "Great trip", staffName);
		Map<String, Object> edit = Map.of("id", reply.get("id"), "vibeId", vibeId, "parentCommentId", root.get("id"),
				"description", "Thanks a lot", "addedBy", staffName);
		assertThat(call(HttpMethod.POST, comments, staffToken, edit, Map.class).getBody().get("description"))
				.isEqualTo("Thanks a lot");
		List<List<Map<String, Object>>> chains = call(HttpMethod.GET,
				"/api/v1/vibes/" + vibeId + "/comments?schoolId=" + schoolId, staffToken, null, List.class).getBody();
		assertThat(chains).hasSize(2);
		assertThat(chains.get(0)).extracting(c -> c.get("description")).containsExactly("Nice", "Thanks a lot",
				"Welcome", "Me too");
		assertThat(chains.get(0)).extracting(c -> c.get("id")).containsExactly(root.get("id"), reply.get("id"),
				replyToReply.get("id"), secondReply.get("id"));
		assertThat(chains.get(1)).extracting(c -> c.get("id")).containsExactly(other.get("id"));

		// Each member likes as themselves; likes list and unlike.
		String likes = "/api/v1/vibes/" + vibeId + "/like/";
		String adminName = "cora.vibe@" + schoolId;
		assertThat(call(HttpMethod.POST, likes + staffName + "/Sam Staff?schoolId=" + schoolId, staffToken, null,
				Map.class).getStatusCode()).isEqualTo(HttpStatus.OK);
		call(HttpMethod.POST, likes + adminName + "/Cora Vibe?schoolId=" + schoolId, admin, null, Map.class);
		String likeList = "/api/v1/vibes/" + vibeId + "/likes?schoolId=" + schoolId;
		assertThat(call(HttpMethod.GET, likeList, staffToken, null, List.class).getBody())
				.extracting(l -> ((Map<?, ?>) l).get("likedByName")).containsExactlyInAnyOrder("Sam Staff", "Cora Vibe");
		// Liking in another member's name is refused.
		assertThat(call(HttpMethod.POST, likes + "someone.else@" + schoolId + "/X?schoolId=" + schoolId, staffToken,
				null, String.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		call(HttpMethod.DELETE, likes + staffName + "?schoolId=" + schoolId, staffToken, null, Void.class);
		assertThat(call(HttpMethod.GET, likeList, admin, null, List.class).getBody())
				.extracting(l -> ((Map<?, ?>) l).get("likedBy")).containsExactly(adminName);
		Map<?, ?> vibe = (Map<?, ?>) call(HttpMethod.GET, "/api/v1/vibes/" + schoolId, admin, null, List.class)
				.getBody().get(0);
		assertThat(vibe.get("likes")).isEqualTo(1);

		assertThat(call(HttpMethod.DELETE, "/api/v1/vibes/" + vibeId + "/comments/" + other.get("id") + "?schoolId="
				+ schoolId, staffToken, null, Void.class).getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(call(HttpMethod.GET, "/api/v1/vibes/" + vibeId + "/comments?schoolId=" + schoolId, admin, null,
				List.class).getBody()).hasSize(1);

		// Only the admin (or the author) deletes the vibe; its likes and comments go with it.
		assertThat(call(HttpMethod.DELETE, "/api/v1/vibes/" + vibeId + "?schoolId=" + schoolId, staffToken, null,
				String.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		assertThat(call(HttpMethod.DELETE, "/api/v1/vibes/" + vibeId + "?schoolId=" + schoolId, admin, null,
				Void.class).getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(call(HttpMethod.GET, "/api/v1/vibes/" + schoolId, admin, null, List.class).getBody()).isEmpty();
		assertThat(call(HttpMethod.GET, likeList, admin, null, List.class).getBody()).isEmpty();
		assertThat(jdbc.queryForObject("SELECT count(*) FROM commonschooladm.vibe_comments WHERE vibe_id = ?",
				Long.class, vibeId)).isZero();
	}

	@Test
	void countsFollowNewCommentsAndLikesOnlyAndSurviveAnEdit() {
		Map<?, ?> school = createSchool(superAdminToken(), "Nia", "Count");
		String admin = adminToken(school);
		Object schoolId = school.get("id");
		String adminName = "nia.count@" + schoolId;
		Object vibeId = sendVibe(HttpMethod.POST, admin, "{\"schoolId\":" + schoolId + ",\"title\":\"Fair\"}")
				.getBody().get("id");
		String comments = "/api/v1/vibes/comments?schoolId=" + schoolId;
		Map<?, ?> first = comment(admin, comments, vibeId, null, "Fun", adminName);
		comment(admin, comments, vibeId, null, "Loud", adminName);
		// An edit is no new comment; a deleted one counts no more.
		call(HttpMethod.POST, comments, admin, Map.of("id", first.get("id"), "vibeId", vibeId, "description", "Fun!",
				"addedBy", adminName), Map.class);
		call(HttpMethod.DELETE, "/api/v1/vibes/" + vibeId + "/comments/" + first.get("id") + "?schoolId=" + schoolId,
				admin, null, Void.class);
		// Liking twice is one like.
		String like = "/api/v1/vibes/" + vibeId + "/like/" + adminName + "/Nia Count?schoolId=" + schoolId;
		call(HttpMethod.POST, like, admin, null, Map.class);
		call(HttpMethod.POST, like, admin, null, Map.class);
		assertThat(counts(admin, schoolId)).containsExactly(1, 1);
		// Editing the vibe keeps its counts.
		sendVibe(HttpMethod.PUT, admin, "{\"id\":" + vibeId + ",\"schoolId\":" + schoolId + ",\"title\":\"Fair!\"}");
		assertThat(counts(admin, schoolId)).containsExactly(1, 1);
	}

	private List<Object> counts(String token, Object schoolId) {
		Map<?, ?> vibe = (Map<?, ?>) call(HttpMethod.GET, "/api/v1/vibes/" + schoolId, token, null, List.class)
				.getBody().get(0);
		return List.of(vibe.get("likes"), vibe.get("comments"));
	}

	@Test
	void userOfAnotherSchoolCannotReadVibes() {
		Map<?, ?> school = createSchool(superAdminToken(), "Ora", "Vibe");
		String otherAdmin = adminToken(createSchool(superAdminToken(), "Ola", "Vibe"));
		assertThat(call(HttpMethod.GET, "/api/v1/vibes/" + school.get("id"), otherAdmin, null, String.class)
				.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
	}

	private Map<?, ?> comment(String token, String url, Object vibeId, Object parentId, String text, String by) {
		Map<String, Object> comment = new java.util.HashMap<>(Map.of("vibeId", vibeId, "description", text,
				"addedBy", by, "addedByName", "Sam Staff"));
		comment.put("parentCommentId", parentId);
		ResponseEntity<Map> response = call(HttpMethod.POST, url, token, comment, Map.class);
		assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
		return response.getBody();
	}

	@Test
	void anotherSchoolsAdminCannotDeleteVibes() {
		Map<?, ?> school = createSchool(superAdminToken(), "Rita", "Vibe");
		String admin = adminToken(school);
		Object vibeId = sendVibe(HttpMethod.POST, admin, "{\"schoolId\":" + school.get("id") + ",\"title\":\"Fair\"}")
				.getBody().get("id");
		Map<?, ?> other = createSchool(superAdminToken(), "Rana", "Vibe");
		assertThat(call(HttpMethod.DELETE, "/api/v1/vibes/" + vibeId + "?schoolId=" + other.get("id"),
				adminToken(other), null, String.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		assertThat(call(HttpMethod.GET, "/api/v1/vibes/" + school.get("id"), admin, null, List.class).getBody())
				.hasSize(1);
	}
}
