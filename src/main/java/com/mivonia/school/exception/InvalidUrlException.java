/*
 * Runtime exception carrying a message, so callers need not declare it.
 */
package com.mivonia.school.exception;

public class InvalidUrlException extends RuntimeException {
    public InvalidUrlException(final String message) {
        super(message);
    }
}
