/*
 * Returns a stored file as a download by combining its bytes and its metadata, each fetched by a
 * separate FileManagerService call. Any failure in either call is logged and reported as 404, so a
 * missing file and a storage error look the same to the client. GuestController also calls getFile
 * directly for gallery downloads.
 */
package com.mivonia.school.controller;

import com.mivonia.school.dto.FileManagerResponse;
import com.mivonia.school.service.impl.FileManagerService;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.ByteArrayOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
@SecurityRequirement(name = "bearerAuth")
public class FileController {

    private static Logger logger = LoggerFactory.getLogger(FileController.class);

    @Autowired
    private FileManagerService fileManagerService;

    /**
     * The class has no RequestMapping prefix, so this route is "files/{fileId}" without the api/v1
     * part.
     */
    @GetMapping("files/{fileId}")
    public ResponseEntity<?> getFile(@PathVariable String fileId) {

        try {
            // The whole file is buffered in memory before the response is built.
            ByteArrayOutputStream out = fileManagerService.getFile(fileId);
            FileManagerResponse fileMetadata = fileManagerService.getFileMetaData(fileId);
            ByteArrayResource resource = new ByteArrayResource(out.toByteArray());
            // The stored MIME type becomes Content-Type, and a malformed value makes
            // parseMediaType throw into the catch below. The quoted filename in an attachment
            // disposition asks the browser to save rather than display.
            return ResponseEntity.ok()
                    .contentType(MediaType.parseMediaType(fileMetadata.getMimeType()))
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileMetadata.getName() + "\"")
                    .body(resource);
        } catch (Exception e) {
            logger.error("Error occured while fetching file: {} ", fileId, e);
            // Because every Exception is caught here, ExceptionController never sees these errors.
            // The 404 has an empty body.
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }

    }
}
