/*
 * A liveness endpoint that returns fixed text without touching any service.
 */
package com.mivonia.school.controller;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@SecurityRequirement(name = "bearerAuth")
public class HealthCheckController {

    @GetMapping("api/healthcheck")
    public String healthCheck() {
        // A 200 with this constant text only shows that the web layer is answering requests.
        return "Application is running fine";
    }

}
