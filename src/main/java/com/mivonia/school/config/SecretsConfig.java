/*
 * Loads one JSON secret from Secrets Manager at startup and splits it into two public maps, one
 * for database credentials and one for application settings. The secret id comes from the
 * secrets.path property. The secret string must be a flat JSON object of string values, or
 * Jackson's readValue throws and bean initialisation fails. Other beans can read the maps only
 * after this init step has run.
 */
package com.mivonia.school.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueResponse;

@Configuration
public class SecretsConfig {

	@Value("${secrets.path}")
	private String secretPath;

	public Map<String, String> appSecrets;
	public Map<String, String> dbSecrets;

	@Autowired
	private SecretsManagerClient client;

	@PostConstruct
	public void setupSecrets() throws Exception {
		GetSecretValueRequest req = GetSecretValueRequest.builder().secretId(secretPath).build();
		// Any client error here propagates out of the @PostConstruct method and aborts context
		// startup.
		GetSecretValueResponse resp = client.getSecretValue(req);

		dbSecrets = new HashMap<>();
		LinkedHashMap<String, String> secrets = new ObjectMapper().readValue(resp.secretString(),
				new TypeReference<LinkedHashMap<String, String>>() {
				});
		// A key missing from the secret is stored as null under the mapped name; it does not cause
		// a failure.
		dbSecrets.put("db_username", secrets.get("gnanavyuham.db.username"));
		dbSecrets.put("db_password", secrets.get("gnanavyuham.db.password"));

		appSecrets = new HashMap<>();
		appSecrets.put("drive_config", secrets.get("gnanavyuham.drive.credentials"));
	}
}
