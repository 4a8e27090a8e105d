/*
 * Declares the storage operations for per-school file spaces: create a space, then create folders
 * and upload files inside it by space id, and, by file id, read a file's metadata, read its
 * content into an in-memory byte stream, or delete it.
 */
package com.mivonia.school.service.impl;

import com.mivonia.school.dto.FileManagerResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Every operation may fail with IOException.
 */
@Service
public interface  FileManagerService {

    public String createSchoolSpace(String schoolName, String schoolAdminEmail) throws IOException;

    public  String createFolderInSchoolSpace(String schoolSpaceId, String folderName) throws  IOException;

    public  String createFileInSchoolSpace(String schoolSpaceId, String path, MultipartFile file) throws  IOException;

    public FileManagerResponse getFileMetaData(String fileId) throws  IOException;

    public ByteArrayOutputStream getFile(String fileId) throws IOException ;

    public void deleteFile(String fileId) throws  IOException;
}
