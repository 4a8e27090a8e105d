/*
 * Maps REST endpoints under api/v1 for three kinds of records: user configurations, access
 * controls and access requests, each with read, add, update and delete. Every handler forwards its
 * request parameters or body to SpecialModuleService and returns the result. The add handlers and
 * the bulk access-control update wrap their result in a 201 Created response. The class keeps no
 * state beyond the injected service.
 */
package com.mivonia.school.controller;

import com.mivonia.school.dto.AccessControlDto;
import com.mivonia.school.dto.AccessRequestDto;
import com.mivonia.school.dto.UserConfigurationDto;
import com.mivonia.school.service.SpecialModuleService;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/v1")
@SecurityRequirement(name = "bearerAuth")
public class SpecialModuleController {
    @Autowired
    private SpecialModuleService specialModuleService;

    /**
     * All three parameters are required, so Spring rejects a request missing any of them with 400
     * before the service is called.
     */
    @GetMapping("userConfig")
    public List<UserConfigurationDto> getUserConfigs(@RequestParam String username, @RequestParam Long schoolId, @RequestParam String academicYear) {
        return specialModuleService.getUserConfigs(username, schoolId, academicYear);
    }

    @PostMapping("userConfig")
    public ResponseEntity<?> addUserConfig(@RequestBody List<UserConfigurationDto> dto) {
        // The body is a list, so several configurations are added in one call; whatever the
        // service returns is sent back with status 201.
        return new ResponseEntity<>(specialModuleService.addUserConfigs(dto), HttpStatus.CREATED);
    }

    @PutMapping("userConfig")
    public List<UserConfigurationDto> updateUserConfig(@RequestBody List<UserConfigurationDto> dto) {
        return specialModuleService.updateUserConfigs(dto);
    }

    @DeleteMapping("userConfig")
    public void deleteUserConfig(@RequestParam String username, @RequestParam String academicYear, @RequestParam String moduleName) {
        specialModuleService.deleteUserConfig(username, academicYear, moduleName);
    }

    @GetMapping("accessControl")
    public List<AccessControlDto> getAccessControl(@RequestParam(required = false) String username, @RequestParam Long schoolId, @RequestParam String academicYear, @RequestParam(required = false) String moduleName) {
        return specialModuleService.getAccessControls(username, schoolId, academicYear, moduleName);
    }

    @PostMapping("accessControl")
    public ResponseEntity<?> addAccessControl(@RequestBody AccessControlDto dto) {
        // This single-record path passes true as the second argument; the bulk endpoint below
        // calls addAccessControlBulk instead.
        return new ResponseEntity<>(specialModuleService.addAccessControl(dto, true), HttpStatus.CREATED);
    }
    @PostMapping("accessControl/bulk")
    public ResponseEntity<?> addAccessControlBulk(@RequestBody List<AccessControlDto> dto) {
        return new ResponseEntity<>(specialModuleService.addAccessControlBulk(dto), HttpStatus.CREATED);
    }

    @PutMapping("accessControl/bulk")
    public ResponseEntity<?> updateAccessControlBulk(@RequestBody List<AccessControlDto> dto) {
        // The bulk update answers 201 Created, while the single-record update below returns its
        // DTO with the default 200.
        return new ResponseEntity<>(specialModuleService.updateAccessControlBulk(dto), HttpStatus.CREATED);
    }

    @PutMapping("accessControl")
    public AccessControlDto updateAccessControl(@RequestBody AccessControlDto dto) {
        return specialModuleService.updateAccessControl(dto);
    }

    @DeleteMapping("accessControl")
    public void deleteAccessControl(@RequestParam String username, @RequestParam String academicYear, @RequestParam String moduleName) {
        specialModuleService.deleteAccessControl(username, academicYear, moduleName);
    }

    @GetMapping("accessRequest")
    public List<AccessRequestDto> getAccessRequests(@RequestParam(required = false) String username, @RequestParam(required = false) Long schoolId) {
        return specialModuleService.getAccessRequests(username, schoolId);
    }

    @PostMapping("accessRequest")
    public ResponseEntity<?> addAccessRequest(@RequestBody AccessRequestDto dto) {
        return new ResponseEntity<>(specialModuleService.addAccessRequest(dto), HttpStatus.CREATED);
    }

    @PutMapping("accessRequest")
    public AccessRequestDto updateAccessRequest(@RequestBody AccessRequestDto dto) {
        return specialModuleService.updateAccessRequest(dto);
    }

    @DeleteMapping("accessRequest/{id}")
    public void deleteAccessRequest(@PathVariable long id) {
        specialModuleService.deleteAccessRequest(id);
    }

}
