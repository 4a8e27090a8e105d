/*
 * Stores school files in Google Drive through the injected Drive client. Each school gets its own
 * shared drive, and folders inside it are addressed by slash-separated paths that are resolved one
 * segment at a time. createFileInSchoolSpace first resolves or builds the folder path through
 * createFolderInSchoolSpace, which calls findFolder and then createFolder for each missing
 * segment, and then uploads into the last folder. Every request sets supportsAllDrives so that
 * items inside shared drives are reachable, and fetch and delete act on the ids returned by the
 * create methods.
 */
package com.mivonia.school.service;

import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.mivonia.school.dto.FileManagerResponse;
import com.mivonia.school.service.impl.FileManagerService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class GoogleDriveService implements FileManagerService {
    
	@Autowired
    private Drive drive;

    private static Logger logger = LoggerFactory.getLogger(GoogleDriveService.class);

    /**
     *____________________SCHOOL ROOT FOLDER_______________________________ 
     */
    
    @Override
    public String createSchoolSpace(String schoolName, String schoolAdminEmail) throws IOException {
        com.google.api.services.drive.model.Drive driveMeta =
                new com.google.api.services.drive.model.Drive();
        driveMeta.setName(schoolName);

        // A fresh random UUID is the request id for shared drive creation, so every call,
        // including a retry, makes a new drive.
        Drive.Drives.Create request = drive.drives().create(UUID.randomUUID().toString(), driveMeta);
        com.google.api.services.drive.model.Drive created = request.execute();

        // Grant school admin email access
        Permission permission = new Permission()
                .setType("user")
                .setRole("reader")
                .setEmailAddress(schoolAdminEmail);

        // The permission is added to the new drive's id; if this call throws, the drive already
        // exists but its id is not returned to the caller.
        drive.permissions().create(created.getId(), permission)
                .setSupportsAllDrives(true)
                .execute();

        return created.getId();
    }

    /**
     *____________________GENERIC FOLDER CREATION_______________________________ 
     */
    @Override
    public String createFolderInSchoolSpace(String schoolSpaceId, String folderName) throws IOException {
        // Example: "/grades/term1/" becomes "grades/term1/", and split drops the trailing empty
        // string, giving ["grades", "term1"]; a blank segment from "a//b" is skipped by the check
        // below.
        String cleanPath = folderName.startsWith("/") ? folderName.substring(1) : folderName;
        String[] parts = cleanPath.split("/");
        String currentParent = schoolSpaceId;

        for (String part : parts) {
            if (part.isBlank()) continue;
            File existing = findFolder(currentParent, part);
            if (existing != null) {
                currentParent = existing.getId();
            } else {
                File created = createFolder(currentParent, part);
                currentParent = created.getId();
            }
        }
        // An empty or all-slash path creates nothing and returns schoolSpaceId itself.
        return currentParent;
    }
    
    /**
     *____________________GENERIC CREATE FILE_______________________________ 
     */
    
    @Override
    public String createFileInSchoolSpace(String schoolSpaceId, String path, MultipartFile file) throws IOException {
        // The whole path is treated as a folder path, and the file's name comes from the uploaded
        // file, not from the path.
        String folderId = createFolderInSchoolSpace(schoolSpaceId, path);
        File uploaded = uploadFile(drive, folderId, file);
        return uploaded.getId();
    }
    
    /**
     *____________________GENERIC FILE FETCH_______________________________ 
     */

    @Override
    public FileManagerResponse getFileMetaData(String fileId) throws IOException {
        // Only id, name and mimeType are copied into the response.
        File file = drive.files().get(fileId)
                .setSupportsAllDrives(true)
        		.setFields("id, name, mimeType, size, parents, driveId, createdTime, modifiedTime")
                .execute();
        FileManagerResponse fileManagerResponse = new FileManagerResponse();
        fileManagerResponse.setId(file.getId());
        fileManagerResponse.setName(file.getName());
        fileManagerResponse.setMimeType(file.getMimeType());
        return fileManagerResponse;
    }
    @Override
    public ByteArrayOutputStream getFile(String fileId) throws IOException {
        // The entire file content is buffered in memory before it is returned.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        drive.files().get(fileId).setSupportsAllDrives(true).executeMediaAndDownloadTo(out);
        return out;
    }
    @Override
    public void deleteFile(String fileId) throws IOException {
    	drive.files().delete(fileId).setSupportsAllDrives(true).execute();
    }

    /**
     *____________________FOLDER CREATOR_______________________________ 
     */
    
    private File createFolder(String parentId, String name) throws IOException {
        File folder = new File();
        folder.setName(name);
        // This MIME type is what makes Drive treat the item as a folder, and findFolder queries on
        // the same value.
        folder.setMimeType("application/vnd.google-apps.folder");
        folder.setParents(List.of(parentId));
        return drive.files().create(folder)
                .setSupportsAllDrives(true)
                .setFields("id, name")
                .execute();
    }
    /**
     *____________________FOLDER FINDER_______________________________ 
     */
    private File findFolder(String parentId, String name) throws IOException {
        // Escape backslashes before quotes so the name cannot break out of the query literal
        String query = String.format(
                "mimeType = 'application/vnd.google-apps.folder' and name = '%s' and '%s' in parents and trashed = false",
                name.replace("\\", "\\\\").replace("'", "\\'"), parentId);
        // includeItemsFromAllDrives is needed together with supportsAllDrives for the listing to
        // return items that live in a shared drive.
        FileList result = drive.files().list()
                .setQ(query)
                .setSupportsAllDrives(true)
                .setIncludeItemsFromAllDrives(true)
                .setFields("files(id, name)")
                .execute();
        // If several folders share the name, the first one returned is reused; an empty result
        // returns null, which tells the caller to create the folder.
        return result.getFiles().stream().findFirst().orElse(null);
    }
    /**
     *____________________FILE UPLOADER_______________________________ 
     */

    private File uploadFile(Drive drive, String parentFolderId, MultipartFile multipart) throws IOException {
        File meta = new File();
        meta.setName(multipart.getOriginalFilename());
        meta.setParents(List.of(parentFolderId));

        // The content is streamed from the multipart input with its declared content type, and it
        // is sent together with the metadata in a single create request.
        InputStreamContent content =
                new InputStreamContent(multipart.getContentType(), multipart.getInputStream());

        return drive.files().create(meta, content)
                .setSupportsAllDrives(true)
                .setFields("id, name, size")
                .execute();
    }
}
