/*
 * REST endpoints for a school's asset categories and assets. Each handler only forwards its
 * arguments to AssetService and returns the result. Category and asset operations share one body
 * type, AddAssetDto. The delete endpoints take the school id as a query parameter alongside the
 * path id and pass both to the service. Only category creation answers 201 Created; the other
 * handlers answer 200, and the void deletes answer 200 with an empty body.
 */
package com.mivonia.school.controller;

import com.mivonia.school.dto.AddAssetDto;
import com.mivonia.school.dto.GetAssetsDto;
import com.mivonia.school.service.AssetService;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/v1/assets")
@SecurityRequirement(name="bearerAuth")
public class AssetController {
    @Autowired
    private AssetService assetService;

    /**
     * A schoolId in the path that is not numeric fails binding before the service is called.
     */
    @GetMapping("{schoolId}")
    public GetAssetsDto getSchoolAssets(@PathVariable Long schoolId) {
        return assetService.getSchoolAssets(schoolId);
    }

    @PostMapping("category")
    public ResponseEntity<AddAssetDto> addAssetCategory(@RequestBody AddAssetDto assetTypesDto) {
        return new ResponseEntity<>(assetService.addAssetCategory(assetTypesDto), HttpStatus.CREATED);
    }

    @PutMapping("category")
    public AddAssetDto updateAssetCategory(@RequestBody AddAssetDto assetTypesDto) {
        return assetService.updateAssetCategory(assetTypesDto);
    }

    @DeleteMapping("category/{categoryId}")
    public void deleteAssetCategory(@PathVariable long categoryId, @RequestParam long schoolId) {
        assetService.deleteAssetCategory(categoryId, schoolId);
    }

    @PostMapping("asset")
    public AddAssetDto addAssetTypes(@RequestBody AddAssetDto assetTypesDto) {
        return assetService.addAssetTypes(assetTypesDto);
    }

    @PutMapping("asset")
    public AddAssetDto updateAssetTypes(@RequestBody AddAssetDto assetTypesDto) {
        return assetService.updateAssetTypes(assetTypesDto);
    }

    @DeleteMapping("asset/{assetId}")
    public void deleteAsset(@PathVariable Long assetId, @RequestParam long schoolId) {
        assetService.deleteAsset(assetId, schoolId);
    }

}
