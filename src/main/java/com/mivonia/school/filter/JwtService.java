/*
 * Issues HMAC-signed JWTs whose claims are the AuthDto converted to a map, and reverses that on
 * read. generateToken removes the password and both token fields before signing. extractAuthDto
 * verifies the signature, drops the standard subject, issued-at and expiry claims, and converts
 * the rest back to an AuthDto. Access and refresh tokens differ only in lifetime. Every method
 * derives the key from the same Base64 secret on each call.
 */
package com.mivonia.school.filter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.utils.CommonUtils;
import com.mivonia.school.utils.Constants;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Issues and reads the signed tokens. The claims hold the AuthDto's fields, so the principal can
 * be rebuilt from a token without a database call.
 */
@Service
public class JwtService {

	@Value("${jwt.secret-key}")
	private String secretKey;

	public String generateToken(AuthDto authDto, Constants.Token tokenType) {
		// Any token type other than ACCESS_TOKEN gets the refresh lifetime.
		long duration = tokenType == Constants.Token.ACCESS_TOKEN ? Constants.ACCESS_TOKEN_EXPIRY_DURATION
				: Constants.REFRESH_TOKEN_EXPIRY_DURATION;
		Map<String, Object> claims = CommonUtils.objectMapper.convertValue(authDto,
				new TypeReference<Map<String, Object>>() {
				});
		// Removed so the password hash and earlier tokens are never copied into the signed
		// payload.
		claims.remove("password");
		claims.remove("authToken");
		claims.remove("refreshToken");
		long now = System.currentTimeMillis();
		// The username also goes into the standard subject claim. Expiry is now in milliseconds
		// plus the chosen duration.
		return Jwts.builder().claims(claims).subject(authDto.getUsername()).issuedAt(new Date(now))
				.expiration(new Date(now + duration)).signWith(getSigningKey()).compact();
	}

	public AuthDto extractAuthDto(String token) {
		// Copied into a HashMap so the standard claims can be removed before conversion, leaving
		// only AuthDto's own properties.
		Map<String, Object> claims = new HashMap<>(extractAllClaims(token));
		claims.keySet().removeAll(List.of(Claims.SUBJECT, Claims.ISSUED_AT, Claims.EXPIRATION));
		return CommonUtils.objectMapper.convertValue(claims, AuthDto.class);
	}

	public String extractUsername(String token) {
		return extractAllClaims(token).getSubject();
	}

	public boolean isTokenExpired(String token) {
		return extractAllClaims(token).getExpiration().before(new Date());
	}

	private Claims extractAllClaims(String token) {
		return Jwts.parser().verifyWith(getSigningKey()).build().parseSignedClaims(token).getPayload();
	}

	private SecretKey getSigningKey() {
		// The configured secret must be Base64. hmacShaKeyFor picks the HMAC-SHA variant from the
		// key length and rejects keys shorter than 256 bits.
		return Keys.hmacShaKeyFor(Decoders.BASE64.decode(secretKey));
	}
}
