/*
 * Stores and lists school documents, each filed as a school, standard (class) or personal document
 * under a school. Reads take the caller from the security context and check read rights for the
 * requested scope before querying the repository. Writes build SchoolDocument rows from grouped
 * DTOs and pair them by position with uploaded files. Each file is uploaded to the school space in
 * a folder chosen by category, and the rows are saved with the returned file ids. Every write path
 * runs checkDocumentWrite on each row before any file is touched.
 */
package com.mivonia.school.service;

import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.DocumentListDto;
import com.mivonia.school.exception.InvalidRequestException;
import com.mivonia.school.persistence.SchoolDocument;
import com.mivonia.school.repository.DocumentRepository;
import com.mivonia.school.service.impl.FileManagerService;
import com.mivonia.school.utils.AuthorizationUtils;
import com.mivonia.school.utils.Constants;
import com.mivonia.school.utils.Mapper;

import jakarta.transaction.Transactional;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class DocumentService {

	private final FileManagerService fileManagerService;
	private final DocumentRepository documentRepo;
	private final SchoolService schoolService;

	public List<DocumentListDto> getStandardDocuments(long schoolId, Long standardId, String academicYear) {
		AuthDto user = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		AuthorizationUtils.checkStandardDocumentRead(user, schoolId, standardId);
		return Mapper.toDocumentListDto(documentRepo.findAllBySchoolIdAndAcademicYearAndStandardId(schoolId, academicYear, standardId));
	}

	public List<DocumentListDto> getPersonalDocuments(long schoolId, Long userId) {
		AuthDto user = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		AuthorizationUtils.checkPersonalDocumentRead(user, schoolId, userId);
		return Mapper.toDocumentListDto(documentRepo.findAllBySchoolIdAndUserId(schoolId, userId));
	}

	public List<DocumentListDto> getSchoolDocuments(long schoolId) {
		AuthDto user = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		AuthorizationUtils.checkSchoolDocumentRead(user, schoolId);
		// School-wide documents are the rows with neither a standard nor a user, hence the two
		// null filters.
		return Mapper.toDocumentListDto(documentRepo.findAllBySchoolIdAndStandardIdAndUserId(schoolId, null, null));
	}

	public List<DocumentListDto> addDocuments(List<DocumentListDto> dtos, MultipartFile[] attachments) throws IOException {
		AuthDto user = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		
		// toList() forces the whole stream here, so every document's write check has run, and any
		// refusal has been thrown, before the first upload below.
		List<SchoolDocument> documents = dtos.stream().flatMap(categoryDtos -> {
			return categoryDtos.getDocuments().stream().map(dto -> {
				// Category follows from which ids the group carries. Academic year and standard id
				// both set gives STANDARD_DOCUMENTS, otherwise a non-empty user id gives
				// PERSONAL_DOCUMENTS, otherwise SCHOOL_DOCUMENTS. A group with a standard id but
				// no academic year therefore falls through to the user or school check.
				String category = ObjectUtils.allNotNull(categoryDtos.getAcademicYear(), categoryDtos.getStandardId()) ? "STANDARD_DOCUMENTS" : ObjectUtils.isNotEmpty(categoryDtos.getUserId()) ? "PERSONAL_DOCUMENTS": "SCHOOL_DOCUMENTS";
				SchoolDocument document = new SchoolDocument();
				document.setDocTitle(dto.getDocTitle());
				document.setId(dto.getId());
				document.setType(dto.getType());
				document.setCategory(category);
				document.setStandard(categoryDtos.getStandard());
				document.setAcademicYear(categoryDtos.getAcademicYear());
				document.setStandardId(categoryDtos.getStandardId());
				document.setUserId(categoryDtos.getUserId());
				document.setSchoolId(categoryDtos.getSchoolId());
				document.setCreatedBy(user.getUsername());
				document.setCreatedDate(LocalDateTime.now());
				document.setUpdatedBy(user.getUsername());
				document.setUpdatedDate(LocalDateTime.now());
				checkDocumentWrite(user, document);
				return document;
			});
		}).toList();
		
		// Attachments are matched by index to the flattened documents, in group order and then
		// document order. For groups of 2 and 1 documents, three files are required and
		// attachments[2] belongs to the second group's only document.
		if (documents.size() != attachments.length)
			throw new InvalidRequestException("The numbers attachments provided (" + attachments.length + ") " 
										+ "is not equal to number of documents provided - (" + documents.size() + ")");

		// Store each attachment in the school space and keep its file id on the document
		for (int i = 0; i < attachments.length; i++) {
			String folderName = "";
			if ("SCHOOL_DOCUMENTS".equals(documents.get(i).getCategory())) {
				folderName = Constants.Document_BASE_DIR + "/documents";
			} else if ("STANDARD_DOCUMENTS".equals(documents.get(i).getCategory())) {
				// Standard documents go under documents/class/<academic year>/<standard id> below
				// the base directory, so each class and year has its own folder.
				folderName = Constants.Document_BASE_DIR + "/documents/class/" + documents.get(i).getAcademicYear() + "/"
						+ documents.get(i).getStandardId();
			} else if ("PERSONAL_DOCUMENTS".equals(documents.get(i).getCategory())) {
				folderName = Constants.Document_BASE_DIR + "/documents/user/" + documents.get(i).getUserId();
			}
			
			// The school space is fetched or created per document. The returned file id is what
			// deleteDocument later uses to find both the file and its rows.
			String fileId = fileManagerService.createFileInSchoolSpace(schoolService.getOrCreateSchoolSpace(documents.get(i).getSchoolId()), folderName, attachments[i]);
			documents.get(i).setDocumentId(fileId);
		}

		// Rows are written in one saveAll after every upload has returned; if an upload throws,
		// nothing is saved.
		documents = documentRepo.saveAll(documents);

		return Mapper.toDocumentListDto(documents);
	}

	public List<DocumentListDto> updateDocuments(List<DocumentListDto> dtos, MultipartFile[] attachments, String username) throws IOException {
		AuthDto user = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		List<SchoolDocument> documents = dtos.stream().flatMap(categoryDtos -> {
			return categoryDtos.getDocuments().stream().map(dto -> {
				// The incoming document is checked against the caller's rights, and so is the
				// stored copy if one exists, so a write needs rights on both the old and the new
				// scope. The stored creator and creation time are carried over.
				SchoolDocument document = Mapper.toDocument(dto, categoryDtos);
				checkDocumentWrite(user, document);
				if (document.getId() != null) {
					documentRepo.findById(document.getId()).ifPresent(stored -> {
						checkDocumentWrite(user, stored);
						document.setCreatedBy(stored.getCreatedBy());
						document.setCreatedDate(stored.getCreatedDate());
					});
				}
				// Updated-by comes from the username argument, not from the security principal
				// used for the checks.
				document.setUpdatedBy(username);
				document.setUpdatedDate(LocalDateTime.now());
				return document;
			});
		}).toList();
		// A null attachments array means a metadata-only update: the stored files stay as they are
		// and only the rows are saved.
		if (attachments != null && documents.size() != attachments.length)
			throw new InvalidRequestException("The numbers attachments provided (" + attachments.length + ") "
					+ "is not equal to number of documents provided - (" + documents.size() + ")");

		if (attachments != null) {
			// Delete the previously uploaded files
			for (SchoolDocument document : documents) {
				// deleteDocument re-checks write rights, removes the stored file and deletes every
				// row carrying that file id. The rows are then written back by saveAll below with
				// their new file ids.
				deleteDocument(document.getDocumentId());
			}

			// Store each attachment in the school space and keep its file id on the document
			for (int i = 0; i < attachments.length; i++) {
				String folderName = "";
				if ("SCHOOL_DOCUMENTS".equals(documents.get(i).getCategory())) {
					folderName = Constants.Document_BASE_DIR + "/documents";
				} else if ("STANDARD_DOCUMENTS".equals(documents.get(i).getCategory())) {
					folderName = Constants.Document_BASE_DIR + "/documents/class/" + documents.get(i).getAcademicYear() + "/"
							+ documents.get(i).getStandardId();
				} else if ("PERSONAL_DOCUMENTS".equals(documents.get(i).getCategory())) {
					folderName = Constants.Document_BASE_DIR + "/documents/user/" + documents.get(i).getUserId();
				}

				String fileId = fileManagerService.createFileInSchoolSpace(schoolService.getOrCreateSchoolSpace(documents.get(i).getSchoolId()), folderName, attachments[i]);
				documents.get(i).setDocumentId(fileId);
				documents.get(i).setUpdatedBy(username);
				documents.get(i).setUpdatedDate(LocalDateTime.now());
			}
		}

		documents = documentRepo.saveAll(documents);

		return Mapper.toDocumentListDto(documents);
	}

	/**
	 * The derived deleteByDocumentId runs inside this transaction. Several rows can share one file
	 * id, and all of them are checked before the file is deleted, so a refusal on any one stops
	 * the removal.
	 */
	@Transactional
	public void deleteDocument(String documentId) throws IOException {
		AuthDto user = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		documentRepo.findAllByDocumentId(documentId).forEach(document -> checkDocumentWrite(user, document));
		fileManagerService.deleteFile(documentId);
		documentRepo.deleteByDocumentId(documentId);
	}

	/**
	 * Any category other than standard or school is checked as a personal document against its
	 * user id.
	 */
	private void checkDocumentWrite(AuthDto user, SchoolDocument document) {
		if ("STANDARD_DOCUMENTS".equals(document.getCategory())) {
			AuthorizationUtils.checkStandardDocumentWrite(user, document.getSchoolId(), document.getStandardId());
		} else if ("SCHOOL_DOCUMENTS".equals(document.getCategory())) {
			AuthorizationUtils.checkSchoolDocumentWrite(user, document.getSchoolId());
		} else {
			AuthorizationUtils.checkPersonalDocumentWrite(user, document.getSchoolId(), document.getUserId());
		}
	}

	public DocumentService(final FileManagerService fileManagerService, final DocumentRepository documentRepo, final SchoolService schoolService) {
		this.fileManagerService = fileManagerService;
		this.documentRepo = documentRepo;
		this.schoolService = schoolService;
	}

}
