/*
 * A JPA entity for a visitor's contact message: name, email, mobile and the message text, with an
 * id assigned by the database on insert. No school id is stored.
 */
package com.mivonia.school.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * A message left by a visitor of the public site; bound straight from request JSON.
 */
@Data
@Entity
@Table(name = "guest_contact_us", schema = "commonschooladm")
public class GuestContactUs {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "name")
    private String name;

    @Column(name = "email")
    private String email;

    @Column(name = "mobile")
    private String mobile;

    /**
     * A TEXT column, so long messages are not cut to a default varchar length.
     */
    @Column(name = "message", columnDefinition = "TEXT")
    private String message;
}
