/*
 * Queries commonschooladm.progress_report_view as ProgressReportView rows, keyed by ExamResultId
 * for the inherited CrudRepository methods. Each custom method is native SQL that selects whole
 * rows for one exam by section, standard or student, or for one student across an academic year. A
 * filter that matches nothing gives an empty list.
 */
package com.mivonia.school.repository;

import com.mivonia.school.persistence.embedded.ExamResultId;
import com.mivonia.school.persistence.views.ProgressReportView;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProgressReportViewRepository extends CrudRepository<ProgressReportView, ExamResultId> {

    @Query(value = "select * from commonschooladm.progress_report_view where exam_id = :examId and section_id = :sectionId", nativeQuery = true)
    List<ProgressReportView> getReportsByExamIdAndSectionId(Long examId, Long sectionId);

    @Query(value = "select * from commonschooladm.progress_report_view where exam_id = :examId and standard_id = :standardId", nativeQuery = true)
    List<ProgressReportView> getReportsByExamIdAndStandardId(Long examId, Long standardId);

    @Query(value = "select * from commonschooladm.progress_report_view where exam_id = :examId and student_id = :studentId", nativeQuery = true)
    List<ProgressReportView> getReportsByExamIdAndStudentId(Long examId, Long studentId);

    /**
     * Unlike the other three it does not filter on exam, so results span every exam of that
     * student in the year; academicYearId is passed as a String.
     */
    @Query(value = "select * from commonschooladm.progress_report_view where student_id = :studentId and academic_year_id = :academicYearId", nativeQuery = true)
    List<ProgressReportView> getReportsByStudentId(Long studentId, String academicYearId);
}
