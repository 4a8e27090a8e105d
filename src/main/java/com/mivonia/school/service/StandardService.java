/*
 * Creates, updates and lists a school's standards together with their links to sections for the
 * active academic year. Saving a standard first keeps or sets its audit fields, then replaces the
 * links for each listed section with new rows holding the chosen linked staff id. Listing reads
 * every standard of a school and loads each one's links for the active year. The dependencies are
 * supplied through the constructor.
 */
package com.mivonia.school.service;

import com.mivonia.school.dto.StandardDto;
import com.mivonia.school.exception.ResourceNotFoundException;
import com.mivonia.school.persistence.Standard;
import com.mivonia.school.persistence.StandardSection;
import com.mivonia.school.persistence.embedded.StandardSectionId;
import com.mivonia.school.repository.AcademicYearRepository;
import com.mivonia.school.repository.SectionRepository;
import com.mivonia.school.repository.SectionStudentRepository;
import com.mivonia.school.repository.StandardRepository;
import com.mivonia.school.repository.StandardSectionRepository;
import com.mivonia.school.utils.Mapper;

import jakarta.transaction.Transactional;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class StandardService {

    private StandardRepository standardRepository;

    private SectionRepository sectionRepository;

    private AcademicYearRepository academicYearRepo;
    
    private SchoolService schoolService;
    
    private StandardSectionRepository standardSectionRepo;

    private SectionStudentRepository sectionStudentRepo;


    /**
     * Saving the standard, deleting the old links and saving the new ones all run in one
     * transaction, so a failure in a later step also rolls back the earlier ones.
     */
    @Transactional
    public StandardDto createStandard(StandardDto standardDto, String username, boolean isUpdate) {
        String updatedBy = username;
        LocalDateTime updatedDate = LocalDateTime.now();
        String createdBy = updatedBy;
        LocalDateTime createdDate = updatedDate;
        
        // On update the original creator and creation time are read from the stored row, so only
        // the updated fields take the new user and time. On create, both pairs get the same user
        // and timestamp.
        if(isUpdate) {
        	Standard standard = standardRepository.findById(standardDto.getStandardId())
        			.orElseThrow(() ->  new ResourceNotFoundException("Standard with id: "
        					+ standardDto.getStandardId() + " is not found")	);
        	
        	createdBy = standard.getCreatedBy();
        	createdDate = standard.getCreatedDt();
        }
        
        Standard standard = Mapper.toStandard(standardDto, createdDate, createdBy, updatedDate, updatedBy);
        
        standard = standardRepository.save(standard);
        // The id comes from the saved entity, so a newly created standard has its generated id
        // before any links are built.
        Long standardId = standard.getStandardId();
        List<StandardSection> linkedSectionsToSave = new ArrayList<>();
        // With a null list no links are touched, and the returned DTO gets the empty list built
        // above. An empty list deletes and saves nothing.
        if(standardDto.getLinkedSections()!= null) {
        	String activeAcademicYear = schoolService.getActiveAcademicYear(standard.getSchoolId()).getId().getName();
            // first delete the existing links of the standard to the given sections
            List<StandardSectionId> existingLinkedSections = standardDto.getLinkedSections()
            											.stream()
            											.map(linkedSection -> {
            			StandardSectionId id = new StandardSectionId();
            			id.setStandardId(standardDto.getStandardId());
            			id.setSectionId(linkedSection.getSectionId());
            			id.setSchoolId(standardDto.getSchoolId());
            			id.setAcademicYear(activeAcademicYear);
            			return id;
            		}					
            	).collect(Collectors.toList());
            // Only links for the sections in the request are removed, so a link to a section left
            // out of the list stays. These ids use the request's standard id, while the new rows
            // below use the saved id.
            standardSectionRepo.deleteAllById(existingLinkedSections);
            
            linkedSectionsToSave = standardDto.getLinkedSections()
            														.stream()
            														.map(linkedSection -> {
                StandardSection standardSection = new StandardSection();
                standardSection.setId(StandardSectionId.builder()
                							.sectionId(linkedSection.getSectionId())
                							.standardId(standardId)
                							.academicYear(activeAcademicYear)
                							.schoolId(standardDto.getSchoolId())
                							.build());   
                // The linked staff id is stored on the link row, and StaffService reads it to list
                // a staff member's sections and to block hard deletes.
                standardSection.setLinkedStaffId(linkedSection.getStaffId());
                return standardSection;
            }).toList();
            standardSectionRepo.saveAll(linkedSectionsToSave);
        }
       
        // Returns the links just saved, not every stored link of the standard.
        return Mapper.toStandardDto(standard, linkedSectionsToSave);
    }

    public List<StandardDto> getAllStandards(Long schoolId) {
        List<Standard> standards = standardRepository.findAllBySchoolId(schoolId);
        String activeAcademicYear = schoolService.getActiveAcademicYear(schoolId).getId().getName();
        return standards.stream().map(standard -> {
            // This runs one link query per standard, using the active academic year resolved once
            // above.
            List<StandardSection> linkedSections = standardSectionRepo.findAllByIdAcademicYearAndIdStandardId(activeAcademicYear, standard.getStandardId());
            return Mapper.toStandardDto(standard, linkedSections);
        }).toList();
    }

    public StandardService(final StandardRepository standardRepository,
                           final SectionRepository sectionRepository,
                           final AcademicYearRepository academicYearRepo,
                           final SchoolService schoolService,
                           final StandardSectionRepository standardSectionRepo,
                           final SectionStudentRepository sectionStudentRepo) {
        this.standardRepository = standardRepository;
        this.sectionRepository = sectionRepository;
        this.academicYearRepo = academicYearRepo;
        this.schoolService = schoolService;
        this.standardSectionRepo=standardSectionRepo;
        this.sectionStudentRepo = sectionStudentRepo;
    }

}
