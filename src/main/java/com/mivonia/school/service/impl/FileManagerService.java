package com.mivonia.school.service.impl;

import com.mivonia.school.dto.FileManagerResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Every operation takes a path and may fail with IOException.
 */
@Service
public interface  FileManagerService {

    public String createSchoolSpace(String spaceName, String schoolId) throws IOException;

    public  String createFolderInSchoolSpace(String filePath, String folderName) throws  IOException;

    public  String createFileInSchoolSpace(String filePath, String fileName, MultipartFile file) throws  IOException;

    public FileManagerResponse getFileMetaData(String filePath) throws  IOException;

    /**
     * The whole file comes back as bytes in memory, so heap use grows with file size.
     */
    public ByteArrayOutputStream getFile(String filePath) throws IOException ;

    public void deleteFile(String filePath) throws  IOException;
}
