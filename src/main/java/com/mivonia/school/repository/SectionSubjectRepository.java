/*
 * Spring Data JPA lookup of SectionSubject rows, with all four filters (school, section, standard,
 * academic year) taken from the embedded SectionSubjectId.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.SectionSubject;
import com.mivonia.school.persistence.embedded.SectionSubjectId;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SectionSubjectRepository extends JpaRepository<SectionSubject, SectionSubjectId> {


	List<SectionSubject> findAllByIdSchoolIdAndIdSectionIdAndIdStandardIdAndIdAcademicYear(long schoolId, long sectionId,
			long standardId, String year);
}
