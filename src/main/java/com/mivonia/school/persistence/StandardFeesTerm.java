/*
 * Maps standard_fees_terms: each row is one term of the StandardFees row named by standardFeesId,
 * holding what is due and when, and what was paid, how and when.
 */
package com.mivonia.school.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * A term of a StandardFees row; amounts are text, like FeeTerms.
 */
@Data
@Entity
@Table(name = "standard_fees_terms", schema = "commonschooladm")
public class StandardFeesTerm {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * A bare id column, not a JPA relation, so terms are found by querying on this value; they
     * cannot be navigated to from StandardFees through this mapping.
     */
    @Column(name = "standard_fees_id")
    private Long standardFeesId;

    @Column(name = "term")
    private String term;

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
     * Lombok names the accessors isOpen() and setOpen().
     */
    @Column(name = "is_open")
    private boolean isOpen;
}
