/*
 * A JPA entity for one asset in a category. Its link to AssetCategory is a plain id column, not a
 * mapped relation, so any lookup by category goes through that value. The variant names sit in a
 * single list column.
 */
package com.mivonia.school.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.List;

import lombok.Data;

/**
 * An asset of a category, reached only through its categoryId; assetTypes lists its variants.
 */
@Data
@Entity
@Table(name = "asset_types", schema = "commonschooladm")
public class AssetTypes {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "category_id")
    private Long categoryId;

    @Column(name = "asset_name")
    private String assetName;

    @Column(name = "asset_types")
    private List<String> assetTypes;
}
