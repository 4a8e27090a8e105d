package com.mivonia.school;

import com.mivonia.school.utils.CommonUtils;

import java.io.File;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Runs the whole program on a random port against PostgreSQL (database school_test) and the two
 * stand-ins in stubs/, which it starts when they are not running yet. Tests call it over HTTP.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/school_test?stringtype=unspecified",
		"google.drive.root-url=http://127.0.0.1:18082/" })
public abstract class ApiTestBase {

	static {
		try {
			try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres",
					"postgres", "")) {
				if (!connection.createStatement()
						.executeQuery("SELECT 1 FROM pg_database WHERE datname = 'school_test'").next()) {
					connection.createStatement().execute("CREATE DATABASE school_test");
				}
			}
			startStub("SecretsManagerStub", 18081);
			startStub("DriveStub", 18082);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("aws.endpointUrlSecretsManager", "http://127.0.0.1:18081");
		System.setProperty("aws.accessKeyId", "test");
		System.setProperty("aws.secretAccessKey", "test");
	}

	private static void startStub(String name, int port) throws Exception {
		if (isListening(port)) {
			return;
		}
		new File("target").mkdirs();
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/" + name + ".java")
				.redirectErrorStream(true).redirectOutput(new File("target/" + name + ".log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		for (int i = 0; i < 300 && !isListening(port); i++) {
			Thread.sleep(100);
		}
	}

	private static boolean isListening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Autowired
	protected TestRestTemplate rest;

	@Autowired
	protected JdbcTemplate jdbc;

	@BeforeEach
	void useJdkClient() {
		rest.getRestTemplate().setRequestFactory(new JdkClientHttpRequestFactory());
	}

	/** A unique suffix, so tests sharing the database don't meet each other's rows. */
	protected static String unique() {
		return UUID.randomUUID().toString().substring(0, 8);
	}

	/** The id of a saved entity's answer. */
	protected static Long longId(Map<?, ?> saved) {
		return ((Number) saved.get("id")).longValue();
	}

	/** The named field of each item of a listed answer. */
	protected static List<Object> field(List<?> items, String name) {
		return items.stream().<Object>map(item -> ((Map<?, ?>) item).get(name)).toList();
	}

	@SuppressWarnings("unchecked")
	protected static Map<String, Object> map(Object body) {
		return (Map<String, Object>) body;
	}

	/** The stored notifications of the user whose data holds the text. */
	protected List<String> notices(Long userId, String text) {
		return jdbc.queryForList("SELECT data FROM commonschooladm.notification WHERE user_id = ? AND data LIKE ?",
				String.class, userId, "%" + text + "%");
	}

	/** Makes a super admin straight in the database, as the README says, and signs in. */
	protected String superAdminToken() {
		String username = "super." + unique();
		jdbc.update("INSERT INTO commonschooladm.school_user (username, password, role, first_name, is_active) "
				+ "VALUES (?, ?, 'super_admin', 'Super', true)", username, CommonUtils.encryptPassword("secret"));
		return login(username, "secret").get("authToken").toString();
	}

	protected Map<?, ?> login(String username, String password) {
		ResponseEntity<Map> response = rest.postForEntity("/auth/v1/user/login",
				Map.of("username", username, "password", password), Map.class);
		return response.getBody();
	}

	/** Creates a school with its active academic year as a super admin; answers the saved school. */
	protected Map<?, ?> createSchool(String superAdminToken, String adminFirstName, String adminLastName) {
		Map<String, Object> school = Map.of("schoolName", "School " + unique(), "schoolLocation", "Town",
				"adminFirstName", adminFirstName, "adminLastName", adminLastName, "email", "admin@example.com",
				"password", "secret", "academicYear", "2026-27");
		return call(HttpMethod.POST, "/api/v1/school", superAdminToken, school, Map.class).getBody();
	}

	/** Signs in as the admin that createSchool made. */
	protected String adminToken(Map<?, ?> school) {
		String username = school.get("adminFirstName").toString().toLowerCase() + "."
				+ school.get("adminLastName").toString().toLowerCase() + "@" + school.get("id");
		return login(username, "secret").get("authToken").toString();
	}

	/** Creates a section of the school as its admin; answers its id. */
	protected Long createSection(String token, Object schoolId, String name) {
		Map<String, Object> section = Map.of("schoolId", schoolId, "name", name);
		return ((Number) call(HttpMethod.POST, "/api/v1/section", token, section, Map.class).getBody()
				.get("sectionId")).longValue();
	}

	/** Creates a class of the school linked to the section, with the staff member as its class teacher. */
	protected Long createStandard(String token, Object schoolId, String name, Long sectionId, Long staffId) {
		Map<String, Object> standard = Map.of("schoolId", schoolId, "name", name, "linkedSections",
				List.of(Map.of("sectionId", sectionId, "staffId", staffId)));
		return ((Number) call(HttpMethod.POST, "/api/v1/standard", token, standard, Map.class).getBody()
				.get("standardId")).longValue();
	}

	/** Adds a student to the school and to the class's section; answers the saved student. */
	protected Map<?, ?> addStudent(String token, Object schoolId, Long standardId, Long sectionId, String firstName) {
		Map<String, Object> student = Map.of("schoolId", schoolId, "firstName", firstName, "lastName", "Student",
				"password", "secret", "registrationNumber", "R-" + unique(), "standardId", standardId, "sectionId",
				sectionId);
		return call(HttpMethod.POST, "/api/v1/student", token, student, Map.class).getBody();
	}

	/** Adds a staff member to the school; answers the saved staff member. */
	protected Map<?, ?> addStaff(String token, Object schoolId, String firstName) {
		Map<String, Object> staff = Map.of("schoolId", schoolId, "firstName", firstName, "lastName", "Staff",
				"password", "secret", "staffId", "S-" + unique(), "active", true);
		return call(HttpMethod.POST, "/api/v1/staff", token, staff, Map.class).getBody();
	}

	protected <T> ResponseEntity<T> call(HttpMethod method, String url, String token, Object body, Class<T> type) {
		HttpHeaders headers = new HttpHeaders();
		if (token != null) {
			headers.setBearerAuth(token);
		}
		if (body != null && !headers.containsKey(HttpHeaders.CONTENT_TYPE)) {
			headers.setContentType(MediaType.APPLICATION_JSON);
		}
		return rest.exchange(url, method, new HttpEntity<>(body, headers), type);
	}
}
