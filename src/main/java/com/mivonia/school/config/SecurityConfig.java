package com.mivonia.school.config;

import com.mivonia.school.filter.JwtAuthenticationFilter;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

@Configuration
@RequiredArgsConstructor
@EnableWebSecurity
public class SecurityConfig {
	private final JwtAuthenticationFilter jwtAuthFilter;
	private final AuthenticationProvider authenticationProvider;

	@Bean
	public CorsConfigurationSource corsConfigurationSource() {
		CorsConfiguration configuration = new CorsConfiguration();
		// Origins must match the request's Origin header exactly. A "*" entry cannot be used here,
		// because Spring rejects it when allowCredentials is true.
		configuration.setAllowedOrigins(List.of("https://school-portal1.example", "http://localhost", "http://localhost:5173",
				"capacitor://localhost", "app://.", "https://school-portal-qa.example", "https://www.school-portal.example",
				"https://www.vendor-site.example", "https://vendor-site.example"));
		configuration.setAllowedMethods(List.of("GET", "POST", "PUT", "PATCH", "DELETE"));
		// A cross-origin request that sends any custom header other than these two fails the
		// preflight check.
		configuration.setAllowedHeaders(List.of("Authorization", "Content-Type"));
		configuration.setAllowCredentials(true);
		UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
		source.registerCorsConfiguration("/**", configuration);
		return source;
	}

	// Configure endpoints to be secured and public
	@Bean
	public SecurityFilterChain securityFilterChain(HttpSecurity httpSecurity) throws Exception {
		// Sessions are STATELESS, so no security context is kept between requests, and every
		// request is authenticated again by the JWT filter.
		return httpSecurity
				.csrf(csrf -> csrf.disable()).cors(Customizer.withDefaults())
				.authorizeHttpRequests(auth -> {
					auth.requestMatchers("auth/v1/**").permitAll();
					auth.requestMatchers("api/healthcheck").permitAll();
					auth.requestMatchers("api/v1/publicModule/**").permitAll();
					auth.requestMatchers("api/v1/guest/**").permitAll();
					auth.requestMatchers("swagger-ui.html/**").permitAll();
					auth.requestMatchers("v3/api-docs/**").permitAll();
					auth.requestMatchers( "swagger-ui/**").permitAll();
					// Only GET on api/v1/school is public. Other methods on that path fall through
					// to the authenticated rules below.
					auth.requestMatchers(HttpMethod.GET, "api/v1/school").permitAll();
					auth.requestMatchers("api/v1/**").authenticated();
					auth.anyRequest().authenticated();
				})
				.sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
				.authenticationProvider(authenticationProvider)
				.addFilterBefore(jwtAuthFilter, UsernamePasswordAuthenticationFilter.class).build();
	}
}
