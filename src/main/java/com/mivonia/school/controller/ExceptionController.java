/*
 * Turns exceptions thrown from controllers into HTTP responses whose body is the exception
 * message, logging each one with its stack trace first. Spring picks the handler whose declared
 * type is nearest in the thrown exception's class hierarchy. The specific handlers therefore take
 * precedence over the RuntimeException and Exception catch-alls at the bottom.
 */
package com.mivonia.school.controller;

import com.mivonia.school.exception.AuthException;
import com.mivonia.school.exception.InvalidRequestException;
import com.mivonia.school.exception.JwtTokenException;
import com.mivonia.school.exception.ResourceNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class ExceptionController {

    /**
     * One static logger is shared by all handlers. Passing the exception as the last argument
     * makes SLF4J record its stack trace, not just the message.
     */
    private static final Logger logger = LoggerFactory.getLogger(ExceptionController.class);

    @ExceptionHandler(AuthException.class)
    public ResponseEntity<String> authException(AuthException authException) {
        logger.error("Authentication error occurred", authException);
        // An authentication failure maps to 403 Forbidden. Token problems below get 401 instead.
        return new ResponseEntity(authException.getMessage(), HttpStatus.FORBIDDEN);
    }

    @ExceptionHandler({JwtTokenException.class})
    public ResponseEntity<String> tokenExpiredException(JwtTokenException tokenExpired) {
        logger.error("Incoming token expired", tokenExpired);
        // Token failures map to 401 Unauthorized, which is distinct from the 403 used for
        // AuthException.
        return new ResponseEntity(tokenExpired.getMessage(), HttpStatus.UNAUTHORIZED);
    }

    @ExceptionHandler(InvalidRequestException.class)
    public ResponseEntity<String> invalidRequestException(InvalidRequestException invalidRequestException) {
        logger.error("Invalid exception occurred", invalidRequestException);
        // Invalid input maps to 400 Bad Request.
        return new ResponseEntity(invalidRequestException.getMessage(), HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler(ResourceNotFoundException.class)
    public ResponseEntity<?> resourceNotFoundException(ResourceNotFoundException resourceNotFoundException) {
        logger.error("Resource not found", resourceNotFoundException);
        // Declared with a wildcard body type but, like the others, returns the message string,
        // here with 404.
        return new ResponseEntity(resourceNotFoundException.getMessage(), HttpStatus.NOT_FOUND);
    }

    @ExceptionHandler(RuntimeException.class)
    public ResponseEntity<String> runtimeException(RuntimeException runtimeException) {
        logger.error("Runtime error occurred", runtimeException);
        // Catches unchecked exceptions that no handler above matched, for example the
        // ClassCastException from casting a principal that is not an AuthDto. It answers 500.
        return new ResponseEntity(runtimeException.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<String> exception(Exception exception) {
        logger.error("Unexpected error occurred", exception);
        // Last resort, for checked exceptions such as the JsonProcessingException declared by fee
        // and homework endpoints. It also answers 500.
        return new ResponseEntity(exception.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
    }

}
