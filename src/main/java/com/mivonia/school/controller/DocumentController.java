/*
 * Endpoints to list, upload, update and delete documents. Listing chooses one of three scopes
 * depending on which optional parameters are present, and runs the matching AuthorizationUtils
 * check against the caller's AuthDto before reading. Uploads arrive as multipart: a JSON string
 * part that describes the documents, and an array of files. The JSON part is parsed here with the
 * shared CommonUtils mapper, and then the service stores the documents with their files.
 */
package com.mivonia.school.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.DocumentListDto;
import com.mivonia.school.service.DocumentService;
import com.mivonia.school.utils.AuthorizationUtils;
import com.mivonia.school.utils.CommonUtils;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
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

@RestController
@RequestMapping("api/v1/documents")
@SecurityRequirement(name = "bearerAuth")
public class DocumentController {

    @Autowired
    private DocumentService documentService;

    @GetMapping
    public List<DocumentListDto> getDocuments(@RequestParam(required = false) String academicYear,
                                              @RequestParam(required = false) Long standardId,
                                              @RequestParam(required = false) Long userId,
                                              @RequestParam long schoolId) {
        AuthDto authDto = (AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal();

        // academicYear and standardId together select standard documents even when userId is also
        // given. For example, academicYear set, standardId=3 and userId=9 reads standard 3.
        // academicYear without standardId falls through to the branches below.
        if (ObjectUtils.allNotNull(academicYear, standardId)) {
            AuthorizationUtils.checkStandardDocumentRead(authDto, schoolId, standardId);

            return documentService.getStandardDocuments(schoolId, standardId, academicYear);
        } else if (ObjectUtils.isNotEmpty(userId)) {
            AuthorizationUtils.checkPersonalDocumentRead(authDto, schoolId, userId);

            return documentService.getPersonalDocuments(schoolId, userId);
        } else {
            AuthorizationUtils.checkSchoolDocumentRead(authDto, schoolId);

            return documentService.getSchoolDocuments(schoolId);
        }

    }

    @PostMapping(consumes = {"multipart/form-data"}, produces = "application/json")
    public ResponseEntity<?> addDocument(@RequestPart String formData, @RequestPart MultipartFile[] attachments) throws IOException {
        // If formData is not a JSON array of DocumentListDto, Jackson throws an IOException, which
        // leaves the handler.
        List<DocumentListDto> docs = CommonUtils.objectMapper.readValue(formData, new TypeReference<List<DocumentListDto>>() {
        });

        return new ResponseEntity<>(documentService.addDocuments(docs, attachments), HttpStatus.CREATED);
    }

    @PutMapping
    public List<DocumentListDto> updateDocument(@RequestBody List<DocumentListDto> document) throws IOException {
        String username = ((AuthDto)SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername();

        // Updates through PUT carry no files. The service receives null for attachments, plus the
        // caller's username.
        return documentService.updateDocuments(document, null, username);
    }

    @DeleteMapping("/{src}")
    public void deleteDocument(@PathVariable(name = "src")String documentId) throws IOException {
        documentService.deleteDocument(documentId);
    }
}
