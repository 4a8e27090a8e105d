/*
 * Manages class sections. One method saves both new and edited sections, keeping the original
 * creator fields on edits. The other methods add a student to a section and list a school's
 * sections as DTOs.
 */
package com.mivonia.school.service;

import com.mivonia.school.dto.SectionDto;
import com.mivonia.school.exception.ResourceNotFoundException;
import com.mivonia.school.persistence.Section;
import com.mivonia.school.persistence.SectionStudent;
import com.mivonia.school.repository.SchoolUserRepository;
import com.mivonia.school.repository.SectionRepository;
import com.mivonia.school.repository.SectionStudentRepository;
import com.mivonia.school.utils.Mapper;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SectionService {

    @Autowired
    private SectionRepository sectionRepo;

    @Autowired
    private SectionStudentRepository sectionStudentRepo;

    @Autowired
    private SchoolUserRepository schoolUserRepo;

    /**
     * The flag selects between create and update. A new section uses the current user and time for
     * both the created and updated pairs. An update must find the existing section, or it throws
     * not found, and copies its created fields so only the updated pair changes.
     */
    public SectionDto createSection(SectionDto dto, String username, boolean isUpdate) {
        String updatedBy = username;
        LocalDateTime updatedDate = LocalDateTime.now();
        String createdBy = updatedBy;
        LocalDateTime createdDate = updatedDate;

        if (isUpdate) {
            Section section = sectionRepo.findById(dto.getSectionId()).orElseThrow(() ->
                    new ResourceNotFoundException("section with id: " + dto.getSectionId() + " is not found"));
            createdBy = section.getCreatedBy();
            createdDate = section.getCreatedDt();
        }

        // The id in the DTO decides which row save writes. The flag only controls which audit
        // values are carried over.
        Section section = Mapper.toSection(dto, createdBy, createdDate, updatedBy, updatedDate);
        section = sectionRepo.save(section);
        return Mapper.toSectionDto(section);
    }

    public SectionStudent addStudentToSection(SectionStudent sectionStudent) {
        // Saves the link as given, with no check that the section or student exists.
        return sectionStudentRepo.save(sectionStudent);
    }

    public List<SectionDto> getAllSections(Long schoolId) {
        // A school with no sections gives an empty list.
        return sectionRepo.findAllBySchoolId(schoolId).stream().map(Mapper::toSectionDto).toList();
    }
}
