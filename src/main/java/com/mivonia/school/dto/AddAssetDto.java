package com.mivonia.school.dto;

import java.util.List;

import lombok.Data;

/**
 * One request shape for both levels: a category (categoryId, categoryName) and an asset type in
 * it (assetId, assetName, types).
 */
@Data
public class AddAssetDto {
    private Long schoolId;
    private Long categoryId;
    private String categoryName;
    private Long assetId;
    private String assetName;
    private List<String> types;
}
