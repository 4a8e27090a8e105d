package com.mivonia.school.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.List;

import lombok.Data;

/**
 * One row per user, keyed by the user's id; bound straight from request JSON.
 */
@Data
@Entity
@Table(name = "favourite_module", schema = "commonschooladm")
public class FavouriteModule {

    @Id
    @Column(name = "user_id")
    private Long userId;

    @Column(name = "modules")
    private List<String> modules;
}
