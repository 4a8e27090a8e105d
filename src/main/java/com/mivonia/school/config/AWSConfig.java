/*
 * Supplies the Secrets Manager client bean. It is built with the SDK's default credential lookup
 * and a fixed AP_SOUTH_2 region, so a secret stored in another region will not be found.
 */
package com.mivonia.school.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;

@Configuration
public class AWSConfig {
    @Bean
    public SecretsManagerClient secretsManagerClient() {
        return SecretsManagerClient.builder()
                .region(Region.AP_SOUTH_2)
                .build();
    }
}
