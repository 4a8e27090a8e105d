/*
 * Serves the per-school public content sections (about, contact us, course, event, achievement,
 * gallery) over REST. Each section goes through the same generic PublicModuleService calls, keyed
 * by a fixed type string and a DTO class, so the string used to add, read and update a section
 * must match. Write handlers first read the AuthDto principal from the security context and call
 * AuthorizationUtils.checkPublicModuleWrite for the path's schoolId. Read handlers call the
 * service directly with no principal lookup. Checked JSON errors from the service are logged and
 * rethrown as RuntimeException, and gallery uploads store files in the school space before the
 * module record is saved.
 */
package com.mivonia.school.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.PublicAboutDto;
import com.mivonia.school.dto.PublicAchievementDto;
import com.mivonia.school.dto.PublicContactUsDto;
import com.mivonia.school.dto.PublicCourseDto;
import com.mivonia.school.dto.PublicEventDto;
import com.mivonia.school.dto.PublicGalleryDto;
import com.mivonia.school.service.PublicModuleService;
import com.mivonia.school.service.SchoolService;
import com.mivonia.school.service.impl.FileManagerService;
import com.mivonia.school.utils.AuthorizationUtils;
import com.mivonia.school.utils.CommonUtils;
import com.mivonia.school.utils.Constants;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Controller class to provide requests for Public modules. Like about, contact
 * us, courses etc.
 */
@RestController
@RequestMapping("api/v1/publicModule")
@SecurityRequirement(name = "bearerAuth")
public class PublicModuleController {

	/**
	 * Most handlers log only e.getMessage(), so those entries carry no stack trace; only the
	 * gallery IOException path passes the exception itself.
	 */
	private static Logger logger = LoggerFactory.getLogger(PublicModuleController.class);
	
	/**
	 * Generic store shared by all six sections; the section is chosen per call by a type string
	 * such as "ABOUT" plus the DTO class used to map the stored data.
	 */
	@Autowired
	PublicModuleService publicModuleService;
	
	/**
	 * Used only by addGallery to write uploaded images into the school's file space.
	 */
	@Autowired
	FileManagerService fileManagerService;
	
	/**
	 * Used for two lookups: the school logo in getAbout and the school space in addGallery.
	 */
	@Autowired
    private SchoolService schoolService;
	
	/**
	 * Request to save about module for the specified school
	 * @param formData
	 * @param schoolId
	 * @return
	 */
	@PostMapping(value = "about/{schoolId}")
	public ResponseEntity<?> addAbout(@RequestBody String formData, @PathVariable Long schoolId) {
		// The principal is cast to AuthDto, so any other principal type fails here with a
		// ClassCastException before anything else runs.
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext()
                .getAuthentication().getPrincipal();
		// Authorization runs before the body is parsed, so the service is reached only after this
		// call returns normally.
		AuthorizationUtils.checkPublicModuleWrite(authDto, schoolId);
		
		// Unlike the other add handlers, the body arrives as a raw String and is parsed here with
		// the shared CommonUtils.objectMapper. The broad catch (Exception) wraps parse errors and
		// service errors alike.
		try {
			PublicAboutDto dto = CommonUtils.objectMapper.readValue(formData, PublicAboutDto.class);
			// The client-sent id is passed through as the module id. The "ABOUT" key must match
			// the one used in getAbout and updateAbout, or saved entries will not be found.
			return new ResponseEntity<>(publicModuleService.addPublicModule(dto, dto.getId(), schoolId,
					"ABOUT", PublicAboutDto.class, authDto.getUsername()), HttpStatus.CREATED);
		} catch (Exception e) {
			logger.error("Error while saving the public about module. Error: " + e.getMessage());
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Request to get all about modules for the specified school
	 * @param schoolId
	 * @return
	 */
	@GetMapping(value = "about/{schoolId}")
	public List<PublicAboutDto> getAbout(@PathVariable Long schoolId) {
		// The logo is fetched once per request and copied onto every returned DTO. For an empty
		// list it is fetched but set on nothing.
		String schoolLogo = schoolService.getSchoolLogo(schoolId);
		List<PublicAboutDto> abouts = publicModuleService.getPublicModuleDto(schoolId, "ABOUT", PublicAboutDto.class);
		abouts.forEach(about -> about.setSchoolLogo(schoolLogo));
		return abouts;
	}
	
	/**
	 * Request to update about the specified school modules
	 * @param dto
	 * @param schoolId
	 * @return
	 */
	@PutMapping(value = "about/{schoolId}")
	public PublicAboutDto updateAbout(@RequestBody PublicAboutDto dto, @PathVariable Long schoolId) {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext()
                .getAuthentication().getPrincipal();
		AuthorizationUtils.checkPublicModuleWrite(authDto, schoolId);
		
		try {
			// dto.getId() tells the service which stored about entry to update.
			return publicModuleService.updatePublicModule(dto, dto.getId(), schoolId, "ABOUT", 
					PublicAboutDto.class, authDto.getUsername());
		} catch (JsonProcessingException e) {
			logger.error("Error while updating the public about module. Error: " + e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Request to delete about for the specified school
	 * @param schoolId
	 * @param aboutId
	 */
	@DeleteMapping(value = "about/{schoolId}/{aboutId}")
	public void deleteAbout(@PathVariable Long schoolId, @PathVariable Long aboutId) {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext()
                .getAuthentication().getPrincipal();
		AuthorizationUtils.checkPublicModuleWrite(authDto, schoolId);
		
		// Delete takes no type string, so schoolId plus the module id alone select the record;
		// every section's delete handler uses this same call.
		publicModuleService.deletePublicModule(schoolId, aboutId);
	}
	
	/**
	 * Request to save the contact us for the specified school
	 * @param dto
	 * @param schoolId
	 * @return
	 */
	@PostMapping(value = "contact/{schoolId}")
	public ResponseEntity<?> addContactUs(@RequestBody PublicContactUsDto dto, @PathVariable Long schoolId) {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext()
                .getAuthentication().getPrincipal();
		AuthorizationUtils.checkPublicModuleWrite(authDto, schoolId);
		
		try {
			// dto is replaced by the service's returned copy, and that copy is what the 201
			// response carries.
			dto = publicModuleService.addPublicModule(dto, dto.getId(), schoolId, "CONTACT_US", 
					PublicContactUsDto.class, authDto.getUsername());
		} catch (JsonProcessingException e) {
			logger.error("Error while saving the public contact us module. Error: " + e.getMessage());
			throw new RuntimeException(e);
		}
		return new ResponseEntity<>(dto, HttpStatus.CREATED);
	}
	
	/**
	 * Request to fetch all contact us for the specified schools
	 * @param schoolId
	 * @return
	 */
	@GetMapping(value = "contact/{schoolId}")
	public List<PublicContactUsDto> getContactUs(@PathVariable Long schoolId) {
		// No principal is read here, so the lookup does not depend on who is logged in.
		return publicModuleService.getPublicModuleDto(schoolId, "CONTACT_US", 
				PublicContactUsDto.class);
	}
	
	/**
	 * Request to update contact us from the specified school
	 * @param dto
	 * @param schoolId
	 * @return
	 */
	@PutMapping(value = "contact/{schoolId}")
	public PublicContactUsDto updateContactUs(@RequestBody PublicContactUsDto dto, @PathVariable Long schoolId) {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext()
                .getAuthentication().getPrincipal();
		AuthorizationUtils.checkPublicModuleWrite(authDto, schoolId);
		
		try {
			return publicModuleService.updatePublicModule(dto, dto.getId(), schoolId, "CONTACT_US", 
					PublicContactUsDto.class, authDto.getUsername());
		} catch (JsonProcessingException e) {
			logger.error("Error while updating the public contact us module. Error: " + e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Request to delete contactus for the specified school
	 * @param schoolId
	 * @param moduleId
	 */
	@DeleteMapping(value = "contact/{schoolId}/{moduleId}")
	public void deleteContactUs(@PathVariable Long schoolId, @PathVariable Long moduleId) {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext()
                .getAuthentication().getPrincipal();
		AuthorizationUtils.checkPublicModuleWrite(authDto, schoolId);
		
		publicModuleService.deletePublicModule(schoolId, moduleId);
	}
	
	/**
	 * Request to fetch all course from the specified school
	 * @param schoolId
	 * @return
	 */
	@GetMapping(value = "course/{schoolId}")
	public List<PublicCourseDto> getCourse(@PathVariable Long schoolId) {
		return publicModuleService.getPublicModuleDto(schoolId, "COURSE", 
				PublicCourseDto.class);
	}
	
	/**
	 * Request to save list of courses for the specified school
	 * @param dtos
	 * @param schoolId
	 * @return
	 */
	@PostMapping(value = "course/{schoolId}")
	public ResponseEntity<?> addCourse(@RequestBody List<PublicCourseDto> dtos, @PathVariable Long schoolId) {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext()
                .getAuthentication().getPrincipal();
		AuthorizationUtils.checkPublicModuleWrite(authDto, schoolId);
		// Each course is saved by its own service call, in request order. If call 2 of 3 throws,
		// call 1 has already completed, call 3 never runs, and this method returns no list and
		// undoes nothing.
		List<PublicCourseDto> savedDtos = new ArrayList<>(dtos.size());
		try {
			for(PublicCourseDto dto : dtos) {
				dto = publicModuleService.addPublicModule(dto, dto.getId(), schoolId, "COURSE",
						PublicCourseDto.class, authDto.getUsername());
				savedDtos.add(dto);
			}
		} catch (JsonProcessingException e) {
			logger.error("Error while updating the course module. Error: " + e.getMessage());
			throw new RuntimeException(e);
		}
		return new ResponseEntity<>(savedDtos, HttpStatus.CREATED);
	}
	
	/**
	 * Request to update specified number of courses for the specified school
	 * @param dtos
	 * @param schoolId
	 * @return
	 */
	@PutMapping(value = "course/{schoolId}")
	public List<PublicCourseDto> updateCourse(@RequestBody List<PublicCourseDto> dtos, @PathVariable Long schoolId) {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext()
                .getAuthentication().getPrincipal();
		AuthorizationUtils.checkPublicModuleWrite(authDto, schoolId);
		// Same one-call-per-item loop as addCourse. The response list holds the service's returned
		// DTOs in request order, not the request objects.
		List<PublicCourseDto> savedDtos = new ArrayList<>(dtos.size());
		PublicCourseDto savedDto;
		try {
			for(PublicCourseDto dto : dtos) {
				savedDto = publicModuleService.updatePublicModule(dto, 
						dto.getId(), schoolId, "COURSE", PublicCourseDto.class, 
						authDto.getUsername());
				savedDtos.add(savedDto);
			}
			return savedDtos;
		} catch (JsonProcessingException e) {
			logger.error("Error while updating the public course module. Error: " + e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Request to delete course for the specified school
	 * @param schoolId
	 * @param moduleId
	 */
	@DeleteMapping(value = "course/{schoolId}/{moduleId}")
	public void deleteCourse(@PathVariable Long schoolId, @PathVariable Long moduleId) {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext()
                .getAuthentication().getPrincipal();
		AuthorizationUtils.checkPublicModuleWrite(authDto, schoolId);
		
		publicModuleService.deletePublicModule(schoolId, moduleId);
	}
	
	/**
	 * Request to fetch all events for the specified school
	 * @param schoolId
	 * @return
	 */
	@GetMapping(value = "event/{schoolId}")
	public List<PublicEventDto> getEvents(@PathVariable Long schoolId) {
		return publicModuleService.getPublicModuleDto(schoolId, "EVENT", 
				PublicEventDto.class);
	}
	
	/**
	 * Request to save events for the specified school
	 * @param dto
	 * @param schoolId
	 * @return
	 */
	@PostMapping(value = "event/{schoolId}")
	public ResponseEntity<?> addEvents(@RequestBody PublicEventDto dto, @PathVariable Long schoolId) {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext()
                .getAuthentication().getPrincipal();
		AuthorizationUtils.checkPublicModuleWrite(authDto, schoolId);
		
		try {
			dto = publicModuleService.addPublicModule(dto, dto.getId(), schoolId, "EVENT", 
					PublicEventDto.class, authDto.getUsername());
			// The 201 response is built inside the try, so it is only reached when the service
			// call completes.
			return new ResponseEntity<>(dto, HttpStatus.CREATED);
		} catch (JsonProcessingException e) {
			logger.error("Error while updating the public event module. Error: " + e.getMessage());
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Request to update events for the specified school
	 * @param dto
	 * @param schoolId
	 * @return
	 */
	@PutMapping(value = "event/{schoolId}")
	public PublicEventDto updateEvent(@RequestBody PublicEventDto dto, @PathVariable Long schoolId) {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext()
                .getAuthentication().getPrincipal();
		AuthorizationUtils.checkPublicModuleWrite(authDto, schoolId);
		
		try {
			// dto.getId() picks the event to update; the service's result replaces the request
			// object.
			dto = publicModuleService.updatePublicModule(dto, dto.getId(), schoolId, 
					"EVENT", PublicEventDto.class, authDto.getUsername());
			return dto;
		} catch (JsonProcessingException e) {
			logger.error("Error while updating the public event module. Error: " + e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Request to delete event for the specified school
	 * @param schoolId
	 * @param moduleId
	 */
	@DeleteMapping(value = "event/{schoolId}/{moduleId}")
	public void deleteEvent(@PathVariable Long schoolId, @PathVariable Long moduleId) {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext()
                .getAuthentication().getPrincipal();
		// Same write check as the other sections, scoped to the schoolId in the path.
		AuthorizationUtils.checkPublicModuleWrite(authDto, schoolId);
		
		publicModuleService.deletePublicModule(schoolId, moduleId);
	}

	/**
	 * Request to fetch all achievement for the specified school
	 * @param schoolId
	 * @return
	 */
	@GetMapping(value = "achievement/{schoolId}")
	public List<PublicAchievementDto> getAchievements(@PathVariable Long schoolId) {
		return publicModuleService.getPublicModuleDto(schoolId, "ACHIEVEMENT", 
				PublicAchievementDto.class);
	}
	
	/**
	 * Request to save achievement for the specified school
	 * @param dto
	 * @param schoolId
	 * @return
	 */
	@PostMapping(value = "achievement/{schoolId}")
	public ResponseEntity<?> addAchievement(@RequestBody PublicAchievementDto dto, @PathVariable Long schoolId) {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext()
                .getAuthentication().getPrincipal();
		AuthorizationUtils.checkPublicModuleWrite(authDto, schoolId);
		
		try {
			dto = publicModuleService.addPublicModule(dto, dto.getId(), schoolId, "ACHIEVEMENT", 
					PublicAchievementDto.class, authDto.getUsername());
			return new ResponseEntity<>(dto, HttpStatus.CREATED);
		} catch (JsonProcessingException e) {
			logger.error("Error while updating the public achievement module. Error: " + e.getMessage());
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Request to update achievement for the specified school
	 * @param dto
	 * @param schoolId
	 * @return
	 */
	@PutMapping(value = "achievement/{schoolId}")
	public PublicAchievementDto updateAchievement(@RequestBody PublicAchievementDto dto, @PathVariable Long schoolId) {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext()
                .getAuthentication().getPrincipal();
		AuthorizationUtils.checkPublicModuleWrite(authDto, schoolId);
		
		try {
			// The achievement update follows the event pattern: the id comes from the body and the
			// school comes from the path.
			dto = publicModuleService.updatePublicModule(dto, dto.getId(), schoolId, 
					"ACHIEVEMENT", PublicAchievementDto.class, 
					authDto.getUsername());
			return dto;
		} catch (JsonProcessingException e) {
			logger.error("Error while updating the public achievement module. Error: " + e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * request to delete achievement for the specified school
	 * @param schoolId
	 * @param moduleId
	 */
	@DeleteMapping(value = "achievement/{schoolId}/{moduleId}")
	public void deleteAchievement(@PathVariable Long schoolId, @PathVariable Long moduleId) {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext()
                .getAuthentication().getPrincipal();
		AuthorizationUtils.checkPublicModuleWrite(authDto, schoolId);
		
		publicModuleService.deletePublicModule(schoolId, moduleId);
	}
	
	/**
	 * Request to fetch all galleries for the specified school
	 * @param schoolId
	 * @return
	 */
	@GetMapping(value = "gallery/{schoolId}")
	public List<PublicGalleryDto> getGallery(@PathVariable Long schoolId) {
		return publicModuleService.getPublicModuleDto(schoolId, "GALLERY", 
				PublicGalleryDto.class);
	}
	
	/**
	 * Request to save gallery for the specified school
	 * @param value
	 * @param attachments
	 * @param schoolId
	 * @return
	 */
	@PostMapping(value = "gallery/{schoolId}", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE, 
			MediaType.APPLICATION_FORM_URLENCODED_VALUE}, produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<?> addGallery(@RequestPart String value, @RequestPart(required = false) MultipartFile[] attachments,
			@PathVariable Long schoolId) {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext()
                .getAuthentication().getPrincipal();
		AuthorizationUtils.checkPublicModuleWrite(authDto, schoolId);
		
		// A gallery needs at least one image. A missing attachments part (null) or an empty array
		// returns 400 with a plain text message, before the JSON part is parsed or any file is
		// written.
		if (attachments == null || attachments.length == 0) {
			return new ResponseEntity<>("Attachments are required for gallery", HttpStatus.BAD_REQUEST);
		}
		try {
			// The "value" multipart part holds the gallery fields as JSON text. Parse failures
			// land in the JsonProcessingException catch below.
			PublicGalleryDto dto = CommonUtils.objectMapper.readValue(value, PublicGalleryDto.class);
			// fileIds is positional: fileIds[i] is the id returned for attachments[i]. For
			// example, 3 uploads give 3 ids in upload order.
			String[] fileIds = new String[attachments.length];					
			for (int i = 0; i < attachments.length; i++) {
				// getOrCreateSchoolSpace is called once per file inside the loop. Files go under
				// Constants.Document_BASE_DIR + "/gallery" and are written before the module is
				// saved, so this method does not remove them if a later step fails.
				fileIds[i] = fileManagerService.createFileInSchoolSpace(
						schoolService.getOrCreateSchoolSpace(schoolId), Constants.Document_BASE_DIR + "/gallery",
						attachments[i]);
			}
			// The uploaded file ids replace any imageIds sent in the JSON part.
			dto.setImageIds(fileIds);
			// The ids are stored with the gallery record. Reading a gallery returns these ids, not
			// the image bytes.
			dto = publicModuleService.addPublicModule(dto, dto.getId(), schoolId, "GALLERY",
					PublicGalleryDto.class, authDto.getUsername());
			return new ResponseEntity<>(dto, HttpStatus.CREATED); 
		} catch (JsonProcessingException e) {
			logger.error("Error while updating the public gallery module. Error: " + e.getMessage());
			throw new RuntimeException(e);
		} catch (IOException e) {
			// The exception is passed as the last argument, so SLF4J logs its stack trace along
			// with the schoolId placeholder.
			logger.error("Error occured while saving gallery for the school: {}", schoolId, e);
			return new ResponseEntity<>(null, HttpStatus.INTERNAL_SERVER_ERROR);
		}

	}

	/**
	 * Request to delete gallery for the specified school
	 * @param schoolId
	 * @param moduleId
	 */
	@DeleteMapping(value = "gallery/{schoolId}/{moduleId}")
	public void deleteGallery(@PathVariable Long schoolId, @PathVariable Long moduleId) {
		AuthDto authDto = (AuthDto)SecurityContextHolder.getContext()
                .getAuthentication().getPrincipal();
		AuthorizationUtils.checkPublicModuleWrite(authDto, schoolId);
		
		// Removes the gallery module record via the shared delete call.
		publicModuleService.deletePublicModule(schoolId, moduleId);
	}
}
