/*
 * Lists the users of a school by role through a single GET endpoint. The role is matched
 * case-insensitively against "student" and "staff". Each branch checks the matching read right and
 * then asks the corresponding service. The two services arrive through the Lombok-generated
 * constructor over the final fields.
 */
package com.mivonia.school.controller;

import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.UserDto;
import com.mivonia.school.exception.InvalidRequestException;
import com.mivonia.school.service.StaffService;
import com.mivonia.school.service.StudentService;
import com.mivonia.school.utils.AuthorizationUtils;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@AllArgsConstructor
@RequestMapping("api/v1/users")
@SecurityRequirement(name = "bearerAuth")
@RestController
public class UserController {

    private final StudentService studentService;
    private final StaffService staffService;

    @GetMapping
    public List<UserDto> getUsersByRole(@RequestParam String role, @RequestParam long schoolId,
                                        @RequestParam(required = false) Long standardId,
                                        @RequestParam(required = false) Long sectionId) {
        AuthDto authDto = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        // "Student" or "STUDENT" also select this branch because of equalsIgnoreCase.
        if ("student".equalsIgnoreCase(role)) {
            AuthorizationUtils.checkStudentRead(authDto, schoolId);
            // The false flag and trailing null are fixed here; standardId and sectionId are
            // forwarded only for students, and either may be null.
            return studentService.getStudentUsers(schoolId, false, standardId, sectionId, null);
        } else if ("staff".equalsIgnoreCase(role)) {
            AuthorizationUtils.checkStaffRead(authDto, schoolId);
            // standardId and sectionId are ignored for staff, even if supplied.
            return staffService.getStaffUsers(schoolId, false);
        }
        // Any other value, such as "teacher", reaches this line and is rejected with the offending
        // role in the message.
        throw new InvalidRequestException("role can be either 'student' or 'staff' but cannot be " + role);
    }
}
