/*
 * Maps a row of commonschooladm.fees_terms to a JPA entity holding one term's due and paid
 * amounts, planned and paid dates and open flag, plus audit fields; Lombok @Data generates its
 * accessors, equals, hashCode and toString.
 */
package com.mivonia.school.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Data;

import java.time.LocalDateTime;

@Entity
@Data
@Table(schema = "commonschooladm", name = "fees_terms")
public class FeeTerms {



    /**
     * The database identity column assigns the id, so it stays null until the entity is persisted.
     */
    @Column(name = "id")
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(name = "student_fees_id")
    private Long studentFeesId;
    @Column(name = "term")
    private String term;
    /**
     * Amounts are held as text, so any arithmetic on them needs parsing first.
     */
    @Column(name = "due_amount")
    private String dueAmount;
    @Column(name = "planned_date")
    private LocalDateTime plannedDate;
    @Column(name = "paid_amount")
    private String paidAmount;
    @Column(name = "paid_via")
    private String paidVia;
    @Column(name = "paid_date")
    private LocalDateTime paidDate;
    /**
     * Lombok names this flag's accessors isOpen() and setOpen().
     */
    @Column(name = "is_open")
    private boolean isOpen;
    @Column(name = "created_by")
    private String createdBy;
    @Column(name = "created_dt")
    private LocalDateTime createdDate;
    @Column(name = "updated_by")
    private String updatedBy;
    @Column(name = "updated_dt")
    private LocalDateTime updatedDate;
}
