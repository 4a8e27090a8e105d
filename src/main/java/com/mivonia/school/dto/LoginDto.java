/*
 * The request body of a login: a username and a plain password to check.
 */
package com.mivonia.school.dto;

import lombok.Data;

@Data
public class LoginDto {
    private String username;
    private String password;
}
