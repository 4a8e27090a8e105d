package com.mivonia.school.persistence;

import com.mivonia.school.persistence.embedded.StudentAttendanceId;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * One attendance sheet; the students' entries are kept together as JSON text.
 */
@Data
@Entity
@Table(name = "student_attendance", schema = "commonschooladm")
public class StudentAttendance {

    @EmbeddedId
    private StudentAttendanceId studentAttendanceId;

    @Column(name = "student_list", columnDefinition = "TEXT")
    private String studentList;
}
