/*
 * Declares setters for an id and the added and updated audit fields that implementing DTOs must
 * provide.
 */
package com.mivonia.school.dto;

public interface CommonPublicModuleDto {
    public void setId(Long id);
    public void setAddedDate(String addedDate);
    public void setAddedBy(String addedBy);
    public void setUpdatedDate(String updatedDate);
    public void setUpdatedBy(String updatedBy);
}
