/*
 * Login and token-refresh endpoints under auth/v1, which the security chain leaves open. Login
 * returns the AuthDto built by AuthService. Refresh reads the RefreshToken header, drops its first
 * seven characters, and asks the service for a new AuthDto.
 */
package com.mivonia.school.controller;

import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.LoginDto;
import com.mivonia.school.exception.JwtTokenException;
import com.mivonia.school.service.AuthService;

import jakarta.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("auth/v1")
@AllArgsConstructor
public class AuthController {
	private final AuthService authService;

	@PostMapping("user/login")
	public ResponseEntity<AuthDto> userLogin(@RequestBody LoginDto loginDto) {
		AuthDto authDto = authService.authenticateUser(loginDto);
		return ResponseEntity.ok(authDto);
	}

	@PostMapping("reloadToken")
	public ResponseEntity<AuthDto> reloadToken(HttpServletRequest request) {
		// A header of seven characters or fewer counts as missing. For example, "Bearer " on its
		// own (seven characters) is rejected.
		if (request.getHeader("RefreshToken") == null || request.getHeader("RefreshToken").length() <= 7) {
			throw new JwtTokenException("The refresh token is missing, Please login again");
		}
		// substring(7) drops the first seven characters without checking what they are, so "Bearer
		// abc" becomes "abc".
		String refreshToken = request.getHeaders("RefreshToken").nextElement().substring(7);
		return ResponseEntity.ok(authService.refreshToken(refreshToken));
	}
}
