/*
 * Exposes one PATCH endpoint that updates an admin's staff record. It passes the service the
 * caller's username, taken from the authenticated principal.
 */
package com.mivonia.school.controller;

import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.StaffDto;
import com.mivonia.school.service.AdminService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/v1/admin")
public class AdminController {
    @Autowired
    private AdminService adminService;


    @PatchMapping
    private StaffDto updateAdmin(@RequestBody StaffDto staffDto) {
        // Assumes the JWT filter placed an AuthDto in the security context as the principal. Any
        // other principal type throws ClassCastException here.
        String username = ((AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername();

        return adminService.updateAdmin(staffDto, username);
    }
}
