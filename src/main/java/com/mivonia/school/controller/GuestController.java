/*
 * Serves contact-us submissions and gallery files under api/v1/guest. Contact entries go through
 * PublicModuleService. Unlike the other controllers here, this class carries no
 * SecurityRequirement annotation.
 */
package com.mivonia.school.controller;

import com.mivonia.school.persistence.GuestContactUs;
import com.mivonia.school.service.PublicModuleService;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/v1/guest")
public class GuestController {

    @Autowired
    private PublicModuleService publicModuleService;

    /**
     * Another controller is injected as an ordinary bean so gallery downloads reuse its file
     * logic.
     */
    @Autowired
    private FileController fileController;

    @PostMapping("contact")
    public GuestContactUs addGuestContactUs(@RequestBody GuestContactUs guestContactUs) {
        // Stores the submitted contact entry and returns what the service gives back.
        return publicModuleService.addGuestContactUs(guestContactUs);
    }

    @GetMapping("contact")
    public List<GuestContactUs> getGuestContactUs() {
        // Returns the service's list of contact entries.
        return publicModuleService.getGuestContactUs();
    }

    @GetMapping("gallery/{galleryId}")
    public ResponseEntity<?> getGallery(@PathVariable String galleryId) throws IOException {
        // A gallery id is used directly as a file id. Failures come back from FileController as a
        // 404 with no body.
        return fileController.getFile(galleryId);
    }

}
