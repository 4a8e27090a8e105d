/*
 * Maps school_image: one logo per row, its id assigned by the database on insert and the image
 * held in a TEXT column, so no varchar length bounds it.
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
 * A school's logo, saved through the cascade from School.
 */
@Data
@Entity
@Table(name = "school_image", schema = "commonschooladm")
public class SchoolImage {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "image", columnDefinition = "TEXT")
    private String image;
}
