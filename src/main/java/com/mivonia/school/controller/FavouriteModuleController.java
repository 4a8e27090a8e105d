/*
 * Reads and saves the signed-in user's favourite module for a school. AuthorizationUtils checks
 * permission before each call reaches FavouriteModuleService. The principal is cast to AuthDto
 * straight from the security context, so a request must have been authenticated with that
 * principal type.
 */
package com.mivonia.school.controller;

import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.persistence.FavouriteModule;
import com.mivonia.school.service.FavouriteModuleService;
import com.mivonia.school.utils.AuthorizationUtils;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/v1/favourite")
@SecurityRequirement(name = "bearerAuth")
public class FavouriteModuleController {

    @Autowired
    private FavouriteModuleService favouriteModuleService;

    @GetMapping
    public FavouriteModule getFavModule(@RequestParam long schoolId) {
        // A principal of any other type throws ClassCastException here, which ExceptionController
        // returns as a 500.
        AuthDto user = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        // This check runs before the service call, so a request it rejects never reaches the
        // lookup.
        AuthorizationUtils.checkFavModuleRead(user, schoolId);
        // The lookup uses the caller's own id, so schoolId only feeds the permission check and
        // does not select the record returned.
        return favouriteModuleService.getUserFavModule(user.getId());
    }

    @PostMapping
    FavouriteModule saveOrUpdateFavModule(@RequestBody FavouriteModule favouriteModule, @RequestParam long schoolId) {
        AuthDto user = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        // The body is passed to the check as well as the school id, so it is inspected before
        // anything is saved.
        AuthorizationUtils.checkFavModuleWrite(user, schoolId, favouriteModule);
        return favouriteModuleService.saveOrUpdateFavModule(favouriteModule);
    }

}
