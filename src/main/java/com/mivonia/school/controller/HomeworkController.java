/*
 * Creates, updates, re-statuses, deletes and lists homework, storing uploaded attachments as files
 * in the school's storage space. Create and update first save the homework from a JSON string sent
 * as a form field, then upload each attachment and record the resulting file ids on that homework.
 * If an upload fails after the save, the homework stays saved and the response carries
 * Constants.HTTP_PARTIAL_SUCCESS instead of the normal status. All three services arrive through
 * the constructor.
 */
package com.mivonia.school.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.HomeworkDto;
import com.mivonia.school.service.HomeworkService;
import com.mivonia.school.service.SchoolService;
import com.mivonia.school.service.impl.FileManagerService;
import com.mivonia.school.utils.CommonUtils;
import com.mivonia.school.utils.Constants;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("api/v1/homework")
@SecurityRequirement(name = "bearerAuth")
public class HomeworkController {

    private HomeworkService homeworkService;
    private FileManagerService fileManagerService;
    private SchoolService schoolService;
    private static Logger logger = LoggerFactory.getLogger(HomeworkController.class);

    /**
     * formData is raw JSON text rather than a bound object, so it is parsed by hand. A parse error
     * throws JsonProcessingException before anything is saved.
     */
    @PostMapping(consumes = {MediaType.MULTIPART_FORM_DATA_VALUE, MediaType.APPLICATION_FORM_URLENCODED_VALUE},
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> addHomework(@RequestPart String formData, @RequestPart(required = false)
    MultipartFile[] attachments) throws JsonProcessingException {
        HomeworkDto homeworkDto = CommonUtils.objectMapper.readValue(formData, HomeworkDto.class);
        String username = ((AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername();
        // The homework is saved before any upload so that it has an id for the file ids to be
        // attached to.
        HomeworkDto savedHomework = homeworkService.addHomework(homeworkDto, username);
        // With no files there is nothing more to do, and the saved homework returns as 201.
        if (attachments == null || attachments.length == 0) {
            return new ResponseEntity<>(savedHomework, HttpStatus.CREATED);
        }
        try {
            // There is one slot per upload, and ids keep the order in which the files were sent.
            String[] fileIds = new String[attachments.length];
            for (int i = 0; i < attachments.length; i++) {
                // The school space is looked up for every attachment, using the school id from the
                // request JSON. Files go under Document_BASE_DIR plus "/homework".
                fileIds[i] = fileManagerService.createFileInSchoolSpace(schoolService.getOrCreateSchoolSpace(homeworkDto.getSchoolId()),
                        Constants.Document_BASE_DIR + "/homework", attachments[i]);
            }
            // Ids are recorded only after every upload succeeds. An IOException on any file skips
            // this step, so no ids are recorded, including those of files already created.
            homeworkService.addFileIdsToHomework(savedHomework.getId(), fileIds);
            savedHomework.setAttachments(fileIds);
            return new ResponseEntity<>(savedHomework, HttpStatus.CREATED);
        } catch (IOException e) {
            logger.error("Error occured while saving attachments for homework with id: {}", savedHomework.getId(), e);
        }
        // This line is reached only after a caught IOException, and returns the saved homework
        // without attachments.
        return new ResponseEntity<>(savedHomework, HttpStatusCode.valueOf(Constants.HTTP_PARTIAL_SUCCESS));
    }

    @PutMapping(consumes = {MediaType.MULTIPART_FORM_DATA_VALUE, MediaType.APPLICATION_FORM_URLENCODED_VALUE},
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<HomeworkDto> updateHomeworkById(@RequestParam long id, @RequestParam String formData, @RequestParam(required = false)
    MultipartFile[] attachments) throws JsonProcessingException {
        HomeworkDto homeworkDto = CommonUtils.objectMapper.readValue(formData, HomeworkDto.class);
        String username = ((AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername();
        // The homework is updated before files are handled, so the update stands even if later
        // uploads fail.
        HomeworkDto dto = homeworkService.updateHomework(id, homeworkDto, username);
        try {
            if (attachments == null || attachments.length == 0) {
                return new ResponseEntity<>(dto, HttpStatus.OK);
            }
            // The ids listed in the request JSON are the existing attachments kept. A null list is
            // treated as empty so that the length arithmetic below works.
            if (homeworkDto.getAttachments() == null) {
                homeworkDto.setAttachments(new String[0]);
            }
            // For example, with 2 ids in the JSON and 3 uploaded files the array holds 5. Indexes
            // 0 and 1 are copied, and 2 to 4 are filled by uploads.
            String[] fileIds = new String[homeworkDto.getAttachments().length + attachments.length];
            for (int i = 0; i < homeworkDto.getAttachments().length; i++) {
                fileIds[i] = homeworkDto.getAttachments()[i];
            }
            // j starts just past the kept ids, so new file ids are appended after them.
            for (int i = 0, j = homeworkDto.getAttachments().length; i < attachments.length; i++, j++) {
                fileIds[j] = fileManagerService.createFileInSchoolSpace(schoolService.getOrCreateSchoolSpace(homeworkDto.getSchoolId()),
                        Constants.Document_BASE_DIR + "/homework", attachments[i]);
            }
            // Passes the merged array, kept ids first, using the id of the updated record.
            homeworkService.addFileIdsToHomework(dto.getId(), fileIds);
            dto.setAttachments(fileIds);
            return new ResponseEntity<>(dto, HttpStatus.OK);
        } catch (Exception e) {
            logger.error("Error occured while saving attachments for homework with id: {}", dto.getId(), e);
        }
        return new ResponseEntity<>(dto, HttpStatusCode.valueOf(Constants.HTTP_PARTIAL_SUCCESS));
    }

    /**
     * Both PUT and PATCH on the id route land here, with the new status as a query parameter.
     * School, standard and section ids are all passed through to the service.
     */
    @RequestMapping(value = "{id}", method = {RequestMethod.PUT, RequestMethod.PATCH})
    public void updateHomeworkStatus(@PathVariable long id, @RequestParam String status, @RequestParam long schoolId,
                                     @RequestParam long standardId, @RequestParam long sectionId) {
        homeworkService.updateStatusOfHomework(id, schoolId, status, standardId, sectionId);
    }

    @DeleteMapping("{id}")
    public void deleteHomework(@PathVariable long id, @RequestParam long schoolId,
                               @RequestParam long standardId, @RequestParam long sectionId) {
        // Every parameter is required, and the service receives them in the same order.
        homeworkService.deleteHomework(id, schoolId, standardId, sectionId);
    }

    @GetMapping
    public List<HomeworkDto> getHomeWorks(@RequestParam Long schoolId,
                                          @RequestParam long standardId, @RequestParam long sectionId,
                                          @RequestParam(required = false) String academicYear) {
        // academicYear is optional and arrives as null when absent. The service receives it as is.
        return homeworkService.getHomeworks(schoolId, standardId, sectionId, academicYear);
    }

    /**
     * As the only constructor, it is used by Spring for injection without needing an Autowired
     * annotation.
     */
    public HomeworkController(final HomeworkService homeworkService, final FileManagerService fileManagerService,
                              final SchoolService schoolService) {
        this.homeworkService = homeworkService;
        this.fileManagerService = fileManagerService;
        this.schoolService = schoolService;
    }

}
