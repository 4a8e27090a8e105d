/*
 * A single endpoint passes a search keyword and school id to GlobalSearchService and returns its
 * list of results unchanged.
 */
package com.mivonia.school.controller;

import com.mivonia.school.dto.GlobalSearchResultDto;
import com.mivonia.school.service.GlobalSearchService;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/v1/globalsearch")
@SecurityRequirement(name = "bearerAuth")
public class GlobalSearchController {

    @Autowired
    GlobalSearchService globalSearchService;

    @GetMapping
    public List<GlobalSearchResultDto> search(@RequestParam String keyword, @RequestParam long schoolId) {
        // The service takes schoolId first, reversing the order of the request parameters.
        return globalSearchService.search(schoolId, keyword);
    }

}
