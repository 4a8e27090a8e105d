/*
 * Maps rows of commonschooladm.progress_report_view to one exam result per row: the embedded key,
 * exam title, student, subject, marks, standard, section and a conducted-for number. JPA fills the
 * fields through the setters and the default constructor, and callers read them through the
 * getters. equals and hashCode cover every field, not only the key, so two instances with the same
 * key but different marks are unequal. hashCode is built from the same field set, so it agrees
 * with equals.
 */
package com.mivonia.school.persistence.views;

import com.mivonia.school.persistence.embedded.ExamResultId;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

@Entity
@Table(name = "progress_report_view", schema = "commonschooladm")
public class ProgressReportView {

    /**
     * Composite key; ProgressReportViewRepository declares ExamResultId as its id type, so
     * findById and the other inherited CrudRepository lookups match on this value.
     */
    @EmbeddedId
    private ExamResultId examResultId;
    /**
     * The exam_name column is held under the name title, so getTitle, setTitle and the title= part
     * of toString all refer to the exam name.
     */
    @Column(name = "exam_name")
    private String title;
    @Column(name = "student_name")
    private String studentName;
    @Column(name = "subject_cd")
    private String subjectCode;
    @Column(name = "subject_name")
    private String subjectName;
    /**
     * Stored as double; equals compares it with Double.compare and hashCode uses its raw bits, so
     * 0.0 and -0.0 count as different and NaN equals NaN.
     */
    @Column(name = "marks")
    private double marks;
    /**
     * Marked insertable=false and updatable=false, so JPA reads standard_id but leaves it out of
     * every INSERT and UPDATE; setStandardId only changes the in-memory value.
     */
    @Column(name = "standard_id", insertable = false, updatable = false)
    private long standardId;
    @Column(name = "standard_name")
    private String standardName;
    /**
     * Same read-only mapping as standardId: loaded from section_id, never written back by JPA.
     */
    @Column(name = "section_id", insertable = false, updatable = false)
    private long sectionId;
    @Column(name = "section_name")
    private String sectionName;
    @Column(name = "conducted_for")
    private int conductedFor;

    public ExamResultId getExamResultId() {
        return this.examResultId;
    }

    public String getTitle() {
        return this.title;
    }

    public String getStudentName() {
        return this.studentName;
    }

    public String getSubjectCode() {
        return this.subjectCode;
    }

    public String getSubjectName() {
        return this.subjectName;
    }

    public double getMarks() {
        return this.marks;
    }

    public long getStandardId() {
        return this.standardId;
    }

    public String getStandardName() {
        return this.standardName;
    }

    public long getSectionId() {
        return this.sectionId;
    }

    public String getSectionName() {
        return this.sectionName;
    }

    public int getConductedFor() {
        return this.conductedFor;
    }

    public void setExamResultId(final ExamResultId examResultId) {
        this.examResultId = examResultId;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setStudentName(final String studentName) {
        this.studentName = studentName;
    }

    public void setSubjectCode(final String subjectCode) {
        this.subjectCode = subjectCode;
    }

    public void setSubjectName(final String subjectName) {
        this.subjectName = subjectName;
    }

    public void setMarks(final double marks) {
        this.marks = marks;
    }

    public void setStandardId(final long standardId) {
        this.standardId = standardId;
    }

    public void setStandardName(final String standardName) {
        this.standardName = standardName;
    }

    public void setSectionId(final long sectionId) {
        this.sectionId = sectionId;
    }

    public void setSectionName(final String sectionName) {
        this.sectionName = sectionName;
    }

    public void setConductedFor(final int conductedFor) {
        this.conductedFor = conductedFor;
    }

    /**
     * Compares the primitive fields first, then each reference field null-safely, where two nulls
     * count as equal; the first mismatch returns false at once.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ProgressReportView)) return false;
        final ProgressReportView other = (ProgressReportView) o;
        // Asking the other object's canEqual keeps equality symmetric when a subclass overrides
        // canEqual to reject plain ProgressReportView instances.
        if (!other.canEqual(this)) return false;
        if (Double.compare(this.getMarks(), other.getMarks()) != 0) return false;
        if (this.getStandardId() != other.getStandardId()) return false;
        if (this.getSectionId() != other.getSectionId()) return false;
        if (this.getConductedFor() != other.getConductedFor()) return false;
        final Object this$examResultId = this.getExamResultId();
        final Object other$examResultId = other.getExamResultId();
        if (this$examResultId == null ? other$examResultId != null : !this$examResultId.equals(other$examResultId))
            return false;
        final Object this$title = this.getTitle();
        final Object other$title = other.getTitle();
        if (this$title == null ? other$title != null : !this$title.equals(other$title)) return false;
        final Object this$studentName = this.getStudentName();
        final Object other$studentName = other.getStudentName();
        if (this$studentName == null ? other$studentName != null : !this$studentName.equals(other$studentName))
            return false;
        final Object this$subjectCode = this.getSubjectCode();
        final Object other$subjectCode = other.getSubjectCode();
        if (this$subjectCode == null ? other$subjectCode != null : !this$subjectCode.equals(other$subjectCode))
            return false;
        final Object this$subjectName = this.getSubjectName();
        final Object other$subjectName = other.getSubjectName();
        if (this$subjectName == null ? other$subjectName != null : !this$subjectName.equals(other$subjectName))
            return false;
        final Object this$standardName = this.getStandardName();
        final Object other$standardName = other.getStandardName();
        if (this$standardName == null ? other$standardName != null : !this$standardName.equals(other$standardName))
            return false;
        final Object this$sectionName = this.getSectionName();
        final Object other$sectionName = other.getSectionName();
        if (this$sectionName == null ? other$sectionName != null : !this$sectionName.equals(other$sectionName))
            return false;
        return true;
    }

    /**
     * Hook used by equals; a subclass that overrides it to accept only its own type stops being
     * equal to base instances in both directions.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ProgressReportView;
    }

    /**
     * Folds each field into result as result*59 plus that field's hash, using the same fields as
     * equals, so equal instances always hash alike.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $marks = Double.doubleToLongBits(this.getMarks());
        // A long is reduced to an int by XOR of its high and low halves; marks 1.0 has bits
        // 0x3FF0000000000000, the high half is 0x3FF00000, and the low 32 bits of the XOR give
        // 0x3FF00000.
        result = result * PRIME + (int) ($marks >>> 32 ^ $marks);
        final long $standardId = this.getStandardId();
        // For standardId 5 the high half is 0, so this step adds exactly 5 after the multiply.
        result = result * PRIME + (int) ($standardId >>> 32 ^ $standardId);
        final long $sectionId = this.getSectionId();
        result = result * PRIME + (int) ($sectionId >>> 32 ^ $sectionId);
        result = result * PRIME + this.getConductedFor();
        final Object $examResultId = this.getExamResultId();
        // A null key adds 43 instead of calling hashCode, so null fields never throw here; the
        // same applies to each string field below.
        result = result * PRIME + ($examResultId == null ? 43 : $examResultId.hashCode());
        final Object $title = this.getTitle();
        result = result * PRIME + ($title == null ? 43 : $title.hashCode());
        final Object $studentName = this.getStudentName();
        result = result * PRIME + ($studentName == null ? 43 : $studentName.hashCode());
        final Object $subjectCode = this.getSubjectCode();
        result = result * PRIME + ($subjectCode == null ? 43 : $subjectCode.hashCode());
        final Object $subjectName = this.getSubjectName();
        result = result * PRIME + ($subjectName == null ? 43 : $subjectName.hashCode());
        final Object $standardName = this.getStandardName();
        result = result * PRIME + ($standardName == null ? 43 : $standardName.hashCode());
        final Object $sectionName = this.getSectionName();
        result = result * PRIME + ($sectionName == null ? 43 : $sectionName.hashCode());
        return result;
    }

    /**
     * Concatenates every field in declaration order; examResultId appears through its own
     * toString, and null strings print as null.
     */
    @Override
    public String toString() {
        return "ProgressReportView(examResultId=" + this.getExamResultId() + ", title=" + this.getTitle() + ", studentName=" + this.getStudentName() + ", subjectCode=" + this.getSubjectCode() + ", subjectName=" + this.getSubjectName() + ", marks=" + this.getMarks() + ", standardId=" + this.getStandardId() + ", standardName=" + this.getStandardName() + ", sectionId=" + this.getSectionId() + ", sectionName=" + this.getSectionName() + ", conductedFor=" + this.getConductedFor() + ")";
    }
}
