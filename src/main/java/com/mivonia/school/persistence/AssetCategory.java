/*
 * A JPA entity for a school's named asset category. AssetTypes rows refer to it only through their
 * plain categoryId column; there is no mapped relation.
 */
package com.mivonia.school.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "asset_category", schema = "commonschooladm")
public class AssetCategory {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "school_id")
    private Long schoolId;

    @Column(name = "category_name")
    private String categoryName;
}
