/*
 * Serves school feed posts ("vibes") under api/v1/vibes, together with their pictures, comments
 * and likes. Create and update receive a multipart request whose formData part is JSON, which is
 * parsed into a VibeDto and saved through VibeService. After that, each uploaded picture is
 * written into the school's file space, and the returned ids are recorded on the vibe with
 * updateVibePics. The vibe is saved before any picture, so a failure while storing pictures still
 * leaves the vibe saved. In that case the DTO is returned with the status
 * Constants.HTTP_PARTIAL_SUCCESS. The comment, like and delete endpoints pass their arguments
 * straight to VibeService.
 */
package com.mivonia.school.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.mivonia.school.dto.VibeCommentsDto;
import com.mivonia.school.dto.VibeDto;
import com.mivonia.school.persistence.Vibe;
import com.mivonia.school.service.SchoolService;
import com.mivonia.school.service.VibeService;
import com.mivonia.school.service.impl.FileManagerService;
import com.mivonia.school.utils.CommonUtils;
import com.mivonia.school.utils.Constants;
import com.mivonia.school.utils.Mapper;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.List;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@AllArgsConstructor
@RestController
@RequestMapping("api/v1/vibes")
@SecurityRequirement(name = "bearerAuth")
public class VibeController {

    /**
     * These three fields are filled by the Lombok all-args constructor; the static logger is not
     * part of that constructor.
     */
    private VibeService vibeService;
    private FileManagerService fileManagerService;
    private SchoolService schoolService;

    private static final Logger logger = LoggerFactory.getLogger(VibeController.class);

    /**
     * Returns every vibe that VibeService reports for the school given in the path.
     */
    @GetMapping("{schoolId}")
    public List<VibeDto> getVibes(@PathVariable Long schoolId) {
        return vibeService.getAllVibes(schoolId);
    }

    /**
     * formData is required and vibePics optional. Both the multipart and the URL-encoded content
     * types are accepted.
     */
    @PostMapping(consumes = {MediaType.MULTIPART_FORM_DATA_VALUE, MediaType.APPLICATION_FORM_URLENCODED_VALUE}, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> saveVibe(@RequestPart String formData, @RequestPart(required = false) MultipartFile[] vibePics) throws JsonProcessingException {
        // Malformed JSON throws JsonProcessingException here, before anything is saved.
        VibeDto vibeDto = CommonUtils.objectMapper.readValue(formData, VibeDto.class);
        Vibe savedVibe = vibeService.saveVibe(vibeDto);
        VibeDto dto = Mapper.toVibeDto(savedVibe);
        // Without pictures the response is 201 with the saved vibe, and the image steps are
        // skipped.
        if (vibePics == null || vibePics.length == 0) {
            return new ResponseEntity<>(dto, HttpStatus.CREATED);
        }
        // One slot per uploaded file, in upload order, so imagesIds[i] holds the id of
        // vibePics[i].
        String[] imagesIds = new String[vibePics.length];
        try {
            for (int i = 0; i < vibePics.length; i++) {
                // New pictures go under Constants.Document_BASE_DIR followed by /vibes, inside the
                // space returned for the vibe's school; that space is looked up again for each
                // file.
                String path = Constants.Document_BASE_DIR + "/vibes";
                imagesIds[i] = fileManagerService.createFileInSchoolSpace(schoolService.getOrCreateSchoolSpace(dto.getSchoolId()), path, vibePics[i]);
            }
            // Ids are stored only after every upload has returned. An exception in any upload
            // skips this call, so the vibe records none of the new ids.
            vibeService.updateVibePics(savedVibe.getId(), imagesIds);
            dto.setImages(imagesIds);
            return new ResponseEntity<>(dto, HttpStatus.CREATED);
        } catch (Exception e) {
            logger.error("Unexpected error occured while saving vibe images. Error: {}", e.getMessage(), e);
            return new ResponseEntity<>(dto, HttpStatusCode.valueOf(Constants.HTTP_PARTIAL_SUCCESS));
        }

    }

    @PutMapping(consumes = {MediaType.MULTIPART_FORM_DATA_VALUE, MediaType.APPLICATION_FORM_URLENCODED_VALUE}, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> updateVibe(@RequestPart String formData, @RequestPart(required = false) MultipartFile[] vibePics) throws JsonProcessingException {
        VibeDto vibeDto = CommonUtils.objectMapper.readValue(formData, VibeDto.class);
        // The same saveVibe call is used as for creation; whether it updates an existing row
        // depends on the parsed DTO.
        Vibe savedVibe = vibeService.saveVibe(vibeDto);
        VibeDto dto = Mapper.toVibeDto(savedVibe);
        if (vibePics == null || vibePics.length == 0) {
            // With no new pictures this returns 201, the same status as creation, instead of the
            // 200 used below.
            return new ResponseEntity<>(dto, HttpStatus.CREATED);
        }
        // Replacing null with an empty array lets the length arithmetic below treat a vibe without
        // pictures as having zero of them.
        if (savedVibe.getImages() == null) {
            savedVibe.setImages(new String[0]);
        }
        // Existing ids come first and new ones are appended; e.g. 2 stored ids and 3 uploads give
        // an array of 5, with the old ids at 0–1 and the new ones at 2–4.
        String[] imagesIds = new String[savedVibe.getImages().length + vibePics.length];
        try {
            for (int i = 0; i < savedVibe.getImages().length; i++) {
                imagesIds[i] = savedVibe.getImages()[i];
            }
            // j starts after the last existing id, so the new files fill the remaining slots in
            // upload order.
            for (int i = 0, j = savedVibe.getImages().length; i < vibePics.length; i++, j++) {
                // On update the folder includes the school id: Constants.Document_BASE_DIR, then
                // the vibe's schoolId, then vibes.
                String path = Constants.Document_BASE_DIR + "/" + savedVibe.getSchoolId() + "/vibes";
                imagesIds[j] = fileManagerService.createFileInSchoolSpace(schoolService.getOrCreateSchoolSpace(dto.getSchoolId()), path, vibePics[i]);
            }
            // The whole merged array is written back, so the stored list becomes the old ids plus
            // the new ones.
            vibeService.updateVibePics(savedVibe.getId(), imagesIds);
            dto.setImages(imagesIds);
            return new ResponseEntity<>(dto, HttpStatus.OK);
        } catch (Exception e) {
            // As in creation, any failure returns the saved vibe with the partial-success status;
            // the merged ids are not persisted.
            logger.error("Unexpected error occured while saving vibe images. Error: {}", e.getMessage(), e);
            return new ResponseEntity<>(dto, HttpStatusCode.valueOf(Constants.HTTP_PARTIAL_SUCCESS));
        }

    }

    /**
     * The comment body and the school id from the query are forwarded unchanged, and whatever the
     * service returns is sent back.
     */
    @PostMapping("comments")
    public Object saveComment(@RequestBody VibeCommentsDto comment, @RequestParam Long schoolId) {
        return vibeService.saveComment(comment, schoolId);
    }

    @GetMapping("{vibeId}/comments")
    public Object getComments(@PathVariable long vibeId, @RequestParam long schoolId) {
        return vibeService.getComments(vibeId, schoolId);
    }

    @GetMapping("{vibeId}/likes")
    public Object getLikes(@PathVariable long vibeId, @RequestParam long schoolId) {
        return vibeService.getLikes(vibeId, schoolId);
    }

    /**
     * username and likedBy come from path segments and are passed as given, together with the
     * schoolId query parameter.
     */
    @PostMapping("{vibeId}/like/{username}/{likedBy}")
    public Object addLike(@PathVariable long vibeId, @PathVariable String username, @PathVariable String likedBy,
                          @RequestParam long schoolId) {
        return vibeService.addLike(vibeId, username, likedBy,schoolId);
    }

    /**
     * The user is identified by a string path segment, matching the string names used when adding
     * a like.
     */
    @DeleteMapping("{vibeId}/like/{userId}")
    public void removeLike(@PathVariable long vibeId, @PathVariable String userId, @RequestParam long schoolId) {
        vibeService.removeLike(vibeId, userId, schoolId);
    }

    /**
     * Parameters bind by name, so commentId being declared before vibeId does not matter; the
     * service receives vibeId first.
     */
    @DeleteMapping("{vibeId}/comments/{commentId}")
    public void removeComment(@PathVariable long commentId, @PathVariable long vibeId, @RequestParam long schoolId) {
        vibeService.removeComment(vibeId, commentId, schoolId);
    }

    /**
     * Removes the vibe through the service, scoped by the schoolId query parameter.
     */
    @DeleteMapping("{vibeId}")
    public void removeVibe(@PathVariable long vibeId, @RequestParam long schoolId) {
        vibeService.removeVibe(vibeId, schoolId);
    }
}
