/*
 * Covers sign-in, tokens and cross-origin checks. The tests cover the public health check and
 * school list, admin sign-in with the school's academic year, refusals for a wrong password and an
 * unknown user, bearer-token checks on a protected call, token reload from a refresh token (valid
 * and expired), and preflight answers for listed and unlisted origins. The expired-token case
 * briefly changes a static expiry in Constants and restores it in a finally block.
 */
package com.mivonia.school;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.filter.JwtService;
import com.mivonia.school.utils.Constants;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class AuthTest extends ApiTestBase {

	/**
	 * Used to mint refresh tokens directly, with no need to sign in, and to read the username back
	 * out of an issued token.
	 */
	@Autowired
	private JwtService jwtService;

	@Test
	void healthCheckIsPublic() {
		ResponseEntity<String> response = rest.getForEntity("/api/healthcheck", String.class);
		assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(response.getBody()).isEqualTo("Application is running fine");
	}

	@Test
	void schoolAdminSignsInWithSchoolAndYear() {
		Map<?, ?> school = createSchool(superAdminToken(), "Asha", "Rao");
		// An admin's username is the first and last name in lower case joined by a dot, then "@"
		// and the school id, so "Asha Rao" of school 12 signs in as "asha.rao@12".
		Map<?, ?> auth = login("asha.rao@" + school.get("id"), "secret");
		assertThat(auth.get("role")).isEqualTo("admin");
		assertThat(auth.get("academicYear")).isEqualTo("2026-27");
		assertThat(auth.get("password")).isNull();
		// The school list is fetched with no token and must still answer OK.
		ResponseEntity<List> schools = rest.getForEntity("/api/v1/school", List.class);
		assertThat(schools.getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(schools.getBody()).anySatisfy(s -> assertThat(((Map<?, ?>) s).get("id")).isEqualTo(school.get("id")));
	}

	@Test
	void wrongPasswordAndUnknownUserAreRefused() {
		Map<?, ?> school = createSchool(superAdminToken(), "Ravi", "Iyer");
		ResponseEntity<String> wrong = rest.postForEntity("/auth/v1/user/login",
				Map.of("username", "ravi.iyer@" + school.get("id"), "password", "nope"), String.class);
		// Both refusals are 403, not 401; only the text of the body tells a wrong password from an
		// unknown user.
		assertThat(wrong.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		assertThat(wrong.getBody()).startsWith("Incorrect password");
		ResponseEntity<String> unknown = rest.postForEntity("/auth/v1/user/login",
				Map.of("username", "nobody." + unique(), "password", "nope"), String.class);
		assertThat(unknown.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		assertThat(unknown.getBody()).startsWith("Username not found");
	}

	@Test
	void protectedCallNeedsAValidToken() {
		String token = superAdminToken();
		assertThat(call(HttpMethod.GET, "/api/v1/notification", token, null, String.class).getStatusCode())
				.isEqualTo(HttpStatus.OK);
		assertThat(call(HttpMethod.GET, "/api/v1/notification", null, null, String.class).getStatusCode())
				.isEqualTo(HttpStatus.FORBIDDEN);
		// Adding one character to a valid token is enough to get 403, as is sending no token at
		// all.
		assertThat(call(HttpMethod.GET, "/api/v1/notification", token + "x", null, String.class).getStatusCode())
				.isEqualTo(HttpStatus.FORBIDDEN);
	}

	@Test
	void refreshTokenReloadsAndExpiredOneIsRefused() {
		String username = "super." + unique();
		// The stored password "x" is never used, because this user never signs in; the refresh
		// token below is made straight from the username.
		jdbc.update("INSERT INTO commonschooladm.school_user (username, password, role, is_active) "
				+ "VALUES (?, ?, 'super_admin', true)", username, "x");
		AuthDto authDto = new AuthDto();
		authDto.setUsername(username);
		String refresh = jwtService.generateToken(authDto, Constants.Token.REFRESH_TOKEN);
		ResponseEntity<Map> reloaded = reload(refresh, Map.class);
		assertThat(reloaded.getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(reloaded.getBody().get("username")).isEqualTo(username);
		assertThat(jwtService.extractUsername(reloaded.getBody().get("authToken").toString())).isEqualTo(username);

		// The expiry is a mutable static that the whole JVM shares, so it is put back in finally
		// even when the assertion fails. With -1000 the new token is already expired when it is
		// made, and the reload must answer 401.
		long saved = Constants.REFRESH_TOKEN_EXPIRY_DURATION;
		Constants.REFRESH_TOKEN_EXPIRY_DURATION = -1000;
		try {
			String expired = jwtService.generateToken(authDto, Constants.Token.REFRESH_TOKEN);
			assertThat(reload(expired, String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
		} finally {
			Constants.REFRESH_TOKEN_EXPIRY_DURATION = saved;
		}
	}

	@Test
	void listedOriginsPassThePreflight() {
		assertThat(preflight("http://localhost:5173").getHeaders().getAccessControlAllowOrigin())
				.isEqualTo("http://localhost:5173");
		assertThat(preflight("https://unknown.example").getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
	}

	/**
	 * Sends an OPTIONS request with an Origin header and a requested POST, as a browser does
	 * before a cross-origin call.
	 */
	private ResponseEntity<String> preflight(String origin) {
		HttpHeaders headers = new HttpHeaders();
		headers.setOrigin(origin);
		headers.setAccessControlRequestMethod(HttpMethod.POST);
		return rest.exchange("/api/v1/school", HttpMethod.OPTIONS, new HttpEntity<>(headers), String.class);
	}

	private <T> ResponseEntity<T> reload(String refreshToken, Class<T> type) {
		HttpHeaders headers = new HttpHeaders();
		// The refresh token goes in a custom "RefreshToken" header with a "Bearer " prefix, not in
		// Authorization.
		headers.set("RefreshToken", "Bearer " + refreshToken);
		return rest.exchange("/auth/v1/reloadToken", HttpMethod.POST, new HttpEntity<>(headers), type);
	}

	/**
	 * Student 1 need not exist, because only the CORS status and allowed methods are checked; each
	 * of the three methods is asked for separately, together with an Authorization header.
	 */
	@Test
	void preflightLetsTheAppsReadPatchAndDelete() {
		for (HttpMethod method : List.of(HttpMethod.GET, HttpMethod.PATCH, HttpMethod.DELETE)) {
			HttpHeaders headers = new HttpHeaders();
			headers.setOrigin("http://localhost:5173");
			headers.setAccessControlRequestMethod(method);
			headers.setAccessControlRequestHeaders(List.of("Authorization"));
			ResponseEntity<String> response = rest.exchange("/api/v1/student/1", HttpMethod.OPTIONS,
					new HttpEntity<>(headers), String.class);
			assertThat(response.getStatusCode()).as(method.name()).isEqualTo(HttpStatus.OK);
			assertThat(response.getHeaders().getAccessControlAllowMethods()).as(method.name()).contains(method);
		}
	}
}
