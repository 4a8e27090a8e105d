/*
 * Manages a school's asset catalogue of categories, each owned by a school, and asset types, each
 * owned by a category. Every write first authorizes the current principal for the school named in
 * the request. Apart from creating a category, each write then confirms through
 * checkCategoryInSchool that the categories involved belong to that school before saving or
 * deleting. Reads return the whole catalogue, nested as categories that hold their asset types.
 */
package com.mivonia.school.service;

import com.mivonia.school.dto.AddAssetDto;
import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.GetAssetsDto;
import com.mivonia.school.persistence.AssetCategory;
import com.mivonia.school.persistence.AssetTypes;
import com.mivonia.school.repository.AssetCategoryRepository;
import com.mivonia.school.repository.AssetTypesRepository;
import com.mivonia.school.utils.AuthorizationUtils;
import com.mivonia.school.utils.Mapper;

import jakarta.transaction.Transactional;

import java.util.List;
import java.util.Objects;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class AssetService {


  private AssetCategoryRepository assetCategoryRepo;
  private AssetTypesRepository assetTypesRepo;

  public AddAssetDto addAssetCategory(final AddAssetDto dto) {
    AuthDto user = (AuthDto) SecurityContextHolder.getContext()
        .getAuthentication().getPrincipal();
    AuthorizationUtils.checkAssetWrite(user, dto.getSchoolId());
    AssetCategory category = Mapper.toAssetCategory(dto);
    category = assetCategoryRepo.save(category);
    return Mapper.toAddAssetDto(category);
  }

  public AddAssetDto updateAssetCategory(final AddAssetDto dto){
    AuthDto user = (AuthDto) SecurityContextHolder.getContext()
        .getAuthentication().getPrincipal();
    AuthorizationUtils.checkAssetWrite(user, dto.getSchoolId());
    AssetCategory category = Mapper.toAssetCategory(dto);
    // Rejects an update whose category id is not among this school's categories, so another
    // school's category cannot be overwritten with this school's permissions.
    checkCategoryInSchool(category.getId(), dto.getSchoolId());
    category = assetCategoryRepo.save(category);
    return Mapper.toAddAssetDto(category);
  }

  /**
   * The category row and its asset types are deleted in one transaction, so a runtime failure on
   * the second delete also rolls back the first.
   */
  @Transactional
  public void deleteAssetCategory(final long categoryId, final long schoolId) {
    AuthDto user = (AuthDto) SecurityContextHolder.getContext()
        .getAuthentication().getPrincipal();
    AuthorizationUtils.checkAssetWrite(user, schoolId);
    checkCategoryInSchool(categoryId, schoolId);
    assetCategoryRepo.deleteById(categoryId);
    assetTypesRepo.deleteAllByCategoryId(categoryId);
  }

  public AddAssetDto addAssetTypes(final AddAssetDto dto){
    AuthDto user = (AuthDto) SecurityContextHolder.getContext()
        .getAuthentication().getPrincipal();
    AuthorizationUtils.checkAssetWrite(user, dto.getSchoolId());
    AssetTypes assetTypes = Mapper.toAssetTypes(dto);
    // The new asset type must point at a category of the request's school.
    checkCategoryInSchool(assetTypes.getCategoryId(), dto.getSchoolId());
    assetTypesRepo.save(assetTypes);
    return Mapper.toAddAssetDto(assetTypes);
  }

  public AddAssetDto updateAssetTypes(final AddAssetDto dto){
    AuthDto user = (AuthDto) SecurityContextHolder.getContext()
        .getAuthentication().getPrincipal();
    AuthorizationUtils.checkAssetWrite(user, dto.getSchoolId());
    AssetTypes assetTypes = Mapper.toAssetTypes(dto);
    checkCategoryInSchool(assetTypes.getCategoryId(), dto.getSchoolId());
    // The record being replaced is also checked, so an asset type now under another school's
    // category cannot be moved into this school; when no record has that id, only the target
    // category is checked.
    assetTypesRepo.findById(assetTypes.getId()).ifPresent(existing ->
        checkCategoryInSchool(existing.getCategoryId(), dto.getSchoolId()));
    assetTypesRepo.save(assetTypes);
    return Mapper.toAddAssetDto(assetTypes);
  }

  public void deleteAsset(final Long assetId, final long schoolId){
    AuthDto user = (AuthDto) SecurityContextHolder.getContext()
        .getAuthentication().getPrincipal();
    AuthorizationUtils.checkAssetWrite(user, schoolId);
    // The ownership check runs only when the asset exists; an unknown id skips it and goes
    // straight to deleteById.
    assetTypesRepo.findById(assetId).ifPresent(existing ->
        checkCategoryInSchool(existing.getCategoryId(), schoolId));
    assetTypesRepo.deleteById(assetId);
  }

  /**
   * Loads every category of the school and looks for the id among them; Objects.equals makes a
   * null category id simply not match. For example, school 7 with categories 3 and 4 accepts 4 and
   * rejects 9 with AccessDeniedException.
   */
  private void checkCategoryInSchool(final Long categoryId, final Long schoolId) {
    boolean found = assetCategoryRepo.findAllBySchoolId(schoolId).stream()
        .map(AssetCategory::getId)
        .anyMatch(id -> Objects.equals(id, categoryId));
    if (!found) {
      throw new AccessDeniedException("Asset category does not belong to the school");
    }
  }

  public GetAssetsDto getSchoolAssets(final Long schoolId){
    AuthDto user = (AuthDto) SecurityContextHolder.getContext()
        .getAuthentication().getPrincipal();
    AuthorizationUtils.checkAssetRead(user, schoolId);
    GetAssetsDto dto = new GetAssetsDto();

    List<AssetCategory> categories = assetCategoryRepo.findAllBySchoolId(schoolId);
    // Two queries fetch all of the school's categories and all of their asset types; the nesting
    // below is done in memory.
    List<AssetTypes> assetTypes = assetTypesRepo.findAllByCategoryIdIn(
        categories.stream().map(AssetCategory::getId).toList()
    );
    List<GetAssetsDto.CategoryDto> categoryDtos = categories.stream().map(category-> {
      GetAssetsDto.CategoryDto categoryDto = new GetAssetsDto.CategoryDto();
      categoryDto.setCategoryId(category.getId());
      categoryDto.setCategoryName(category.getCategoryName());
      // Each category keeps only the types whose category id equals its own, so a category with no
      // types gets an empty list.
      categoryDto.setAssets(
          assetTypes.stream().filter(assetType-> assetType.getCategoryId().equals(category.getId()))
              .map(assetType-> {
                GetAssetsDto.AssetDto assetDto = new GetAssetsDto.AssetDto();
                assetDto.setAssetId(assetType.getId());
                assetDto.setAssetName(assetType.getAssetName());
                assetDto.setTypes(assetType.getAssetTypes());
                return assetDto;
              }).toList()
      );
      return categoryDto;
    }).toList();
    dto.setSchoolAssets(categoryDtos);
    return  dto;
  }


  public AssetService(
      final AssetCategoryRepository assetCategoryRepo,
      final AssetTypesRepository assetTypesRepo) {
    this.assetCategoryRepo = assetCategoryRepo;
    this.assetTypesRepo = assetTypesRepo;
  }
}
