/*
 * Manages a school's public modules (records grouped by school and category, read and written
 * through generic DTOs) and guest contact-us entries. Add and update both convert the DTO with
 * Mapper, check school ownership of any existing record, stamp audit fields and save, then map the
 * saved entity back to the caller's DTO class. Removal is a soft delete that marks a module
 * inactive, and listing returns only active modules. Guest contact entries are saved and read
 * straight through their own repository.
 */
package com.mivonia.school.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.mivonia.school.dto.CommonPublicModuleDto;
import com.mivonia.school.exception.ResourceNotFoundException;
import com.mivonia.school.persistence.GuestContactUs;
import com.mivonia.school.persistence.PublicModule;
import com.mivonia.school.repository.GuestContactUsRepository;
import com.mivonia.school.repository.PublicModuleRepository;
import com.mivonia.school.utils.Mapper;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PublicModuleService {

    @Autowired
    private PublicModuleRepository publicModuleRepo;

    @Autowired
    private GuestContactUsRepository guestContactUsRepository;

    /**
     * Soft delete: the repository marks the module inactive instead of removing the row. Note that
     * it takes the module id first and the school id second.
     */
    public void deletePublicModule(Long schoolId, Long moduleId) {
        publicModuleRepo.setPublicModuleInactive(moduleId, schoolId);
    }

    /**
     * Handles both brand-new modules (id null) and modules saved under a caller-chosen id. The
     * result is the saved entity mapped back into the DTO class given by typeReference.
     */
    public <G extends CommonPublicModuleDto> G addPublicModule(G dto, Long id, Long schoolId,
                                                               String category, Class<G> typeReference, String username) throws JsonProcessingException {
        PublicModule module = Mapper.toPublicModule(dto, id, schoolId, category);
        if (id != null) {
            // An id that already belongs to a different school is reported as not found rather
            // than overwritten. An id that is unused, or that belongs to this school, passes
            // through.
            publicModuleRepo.findById(id).filter(original -> !Objects.equals(original.getSchoolId(), schoolId))
                    .ifPresent(original -> {
                        throw new ResourceNotFoundException("Public module with id: " + id + " is not found");
                    });
        }
        module.setActive(true);
        // New modules get both audit pairs set from the caller. The two now() calls can differ by
        // a few nanoseconds.
        module.setAddedDate(LocalDateTime.now());
        module.setUpdatedDate(LocalDateTime.now());
        module.setAddedBy(username);
        module.setUpdatedBy(username);
        module = publicModuleRepo.save(module);
        return Mapper.toPublicModuleDto(module, typeReference);
    }

    public <G extends CommonPublicModuleDto> G updatePublicModule(G dto, Long id, Long schoolId,
                                                                  String category, Class<G> typeReference, String username) throws JsonProcessingException {
        PublicModule module = Mapper.toPublicModule(dto, id, schoolId, category);
        // The existing row must exist and belong to this school, otherwise the call fails as not
        // found. It is loaded only to carry its creation audit fields forward.
        PublicModule originalPublicModule = publicModuleRepo.findById(id).filter(original -> Objects.equals(original.getSchoolId(), schoolId))
                .orElseThrow(() -> new ResourceNotFoundException("Public module with id: " + id + " is not found"));
        // An update always reactivates the module, even one that was soft-deleted earlier.
        module.setActive(true);
        module.setUpdatedBy(username);
        module.setUpdatedDate(LocalDateTime.now());
        module.setAddedDate(originalPublicModule.getAddedDate());
        module.setAddedBy(originalPublicModule.getAddedBy());
        module = publicModuleRepo.save(module);
        return Mapper.toPublicModuleDto(module, typeReference);
    }

    public <G extends CommonPublicModuleDto> List<G> getPublicModuleDto(Long schoolId, String category, Class<G> typeReference) {
        // Only active modules of this school and category are returned. An empty result gives an
        // empty list.
        List<PublicModule> publicModules = publicModuleRepo.findAllBySchoolIdAndCategoryAndActive(schoolId,
                category, true);
        return publicModules.stream().map(module -> {
            try {
                return Mapper.toPublicModuleDto(module, typeReference);
            } catch (JsonProcessingException e) {
                // Stream lambdas cannot throw the checked JsonProcessingException, so it is
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        }).toList();
    }

    public GuestContactUs addGuestContactUs(GuestContactUs guestContactUs) {
        return guestContactUsRepository.save(guestContactUs);
    }

    /**
     * Returns every stored guest entry, with no school filter.
     */
    public List<GuestContactUs> getGuestContactUs() {
        return guestContactUsRepository.findAll();
    }
}
