package com.mivonia.school.dto;

import lombok.Data;

/**
 * The metadata of one stored file that the download needs: its id, file name and content type.
 */
@Data
public class FileManagerResponse {
    private String id;
    private String name;
    private String mimeType;
}
