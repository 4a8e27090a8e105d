/*
 * Unchecked exception carrying only a message, with no cause attached.
 */
package com.mivonia.school.exception;

public class AuthException extends RuntimeException {
    public AuthException(final String message) {
        super(message);
    }
}
