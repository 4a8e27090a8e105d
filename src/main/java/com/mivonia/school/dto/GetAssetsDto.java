/*
 * The response for a school's asset tree. Categories hold asset types, and each asset type holds
 * its variant names as plain strings.
 */
package com.mivonia.school.dto;

import java.util.List;

import lombok.Data;

/**
 * A school's asset categories, each with its asset types.
 */
@Data
public class GetAssetsDto {
    private List<CategoryDto> schoolAssets;

    @Data
    public static class CategoryDto {
        private Long categoryId;
        private String categoryName;
        private List<AssetDto> assets;
    }

    @Data
    public static class AssetDto {
        private Long assetId;
        private String assetName;
        private List<String> types;
    }
}
