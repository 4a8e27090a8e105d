/*
 * Unchecked exception whose only state is the message passed in.
 */
package com.mivonia.school.exception;

public class InvalidRequestException extends RuntimeException {
    public InvalidRequestException(final String message) {
        super(message);
    }
}
