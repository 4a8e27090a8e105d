/*
 * Unchecked exception built from a message alone, without a cause.
 */
package com.mivonia.school.exception;

public class JwtTokenException extends RuntimeException {
    public JwtTokenException(final String message) {
        super(message);
    }
}
