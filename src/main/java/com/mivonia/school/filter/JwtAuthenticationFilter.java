/*
 * Runs once per request and reads the Authorization header. For a Bearer token, JwtService
 * verifies it and rebuilds the AuthDto, which becomes the principal with one authority taken from
 * its role. A token that fails verification or parsing clears the context. Either way the chain
 * continues, and the security rules decide what an anonymous request may reach.
 */
package com.mivonia.school.filter;

import com.mivonia.school.dto.AuthDto;

import io.jsonwebtoken.JwtException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Puts the AuthDto rebuilt from a valid bearer token into the security context. A request without
 * one goes on unauthenticated.
 */
@Component
@RequiredArgsConstructor
public class JwtAuthenticationFilter extends OncePerRequestFilter {
	private final JwtService jwtService;

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		String header = request.getHeader("Authorization");
		if (header != null && header.startsWith("Bearer ")) {
			try {
				// substring(7) drops the seven characters of "Bearer "; for "Bearer abc" the token
				// is "abc".
				AuthDto authDto = jwtService.extractAuthDto(header.substring(7));
				// Credentials stay null because the signed token already proves identity. If the
				// role is missing, String.valueOf yields the text "null" as the authority instead
				// of throwing.
				UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(authDto,
						null, List.of(new SimpleGrantedAuthority(String.valueOf(authDto.getRole()))));
				SecurityContextHolder.getContext().setAuthentication(authentication);
			} catch (JwtException | IllegalArgumentException e) {
				// Expired, tampered or malformed tokens end up here. Clearing the context sends
				// the request on as anonymous instead of failing it.
				SecurityContextHolder.clearContext();
			}
		}
		// Reached on every path, so a request without a valid token still reaches the endpoint
		// rules.
		filterChain.doFilter(request, response);
	}
}
