/*
 * Unchecked exception carrying just a message, so no throws clause is needed.
 */
package com.mivonia.school.exception;

public class ResourceNotFoundException extends RuntimeException {
    public ResourceNotFoundException(final String message) {
        super(message);
    }
}
