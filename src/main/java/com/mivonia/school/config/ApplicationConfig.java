/*
 * Turns SecretsConfig's two maps into infrastructure beans. The DataSource takes its URL from
 * configuration and its credentials from dbSecrets. The Drive client is authenticated with the
 * credentials JSON held as text under drive_config in appSecrets. A single BCryptPasswordEncoder
 * bean is shared, so whatever stores passwords must hash them with it for logins to match.
 */
package com.mivonia.school.config;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;
import com.mivonia.school.repository.SchoolUserRepository;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * Beans built from the secrets: the database connection and the Drive client; and the password
 * check that the security chain and the login share.
 */
@Configuration
public class ApplicationConfig {

	@Bean
	public DataSource dataSource(SecretsConfig secretsConfig, @Value("${spring.datasource.url}") String url) {
		// Only the credentials come from the secrets; the URL comes from the spring.datasource.url
		// property.
		return DataSourceBuilder.create().url(url).username(secretsConfig.dbSecrets.get("db_username"))
				.password(secretsConfig.dbSecrets.get("db_password")).build();
	}

	@Bean
	public Drive drive(SecretsConfig secretsConfig, @Value("${google.drive.root-url}") String rootUrl)
			throws IOException {
		// The credentials are parsed from an in-memory string, not from a file, and scoped to full
		// Drive access.
		GoogleCredentials credentials = GoogleCredentials
				.fromStream(new ByteArrayInputStream(
						secretsConfig.appSecrets.get("drive_config").getBytes(StandardCharsets.UTF_8)))
				.createScoped(DriveScopes.DRIVE);
		// The root URL comes from configuration, so the client calls that endpoint instead of the
		// library's default.
		return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
				new HttpCredentialsAdapter(credentials)).setRootUrl(rootUrl).setApplicationName("school").build();
	}

	@Bean
	public BCryptPasswordEncoder passwordEncoder() {
		return new BCryptPasswordEncoder();
	}

	@Bean
	public AuthenticationProvider authenticationProvider(SchoolUserRepository schoolUserRepository,
			BCryptPasswordEncoder passwordEncoder) {
		// Looks the user up by username and turns its role string into the only authority,
		// unchanged: a role ADMIN becomes authority ADMIN, not ROLE_ADMIN. An unknown username
		// throws UsernameNotFoundException, which the provider reports as a failed login.
		DaoAuthenticationProvider provider = new DaoAuthenticationProvider(username -> schoolUserRepository
				.findByUsername(username)
				.map(user -> User.withUsername(user.getUsername()).password(user.getPassword())
						.authorities(user.getRole()).build())
				.orElseThrow(() -> new UsernameNotFoundException("Username not found: " + username)));
		// Raw passwords are checked against the stored hashes with this BCrypt encoder, so each
		// stored password must be a BCrypt hash.
		provider.setPasswordEncoder(passwordEncoder);
		return provider;
	}
}
