/*
 * Maps vibe_likes: one like per row, keyed by vibe id and liker username through VibeLikeId, with
 * the liker's display name and the time of the like.
 */
package com.mivonia.school.persistence;

import com.mivonia.school.persistence.embedded.VibeLikeId;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "vibe_likes", schema = "commonschooladm")
public class VibeLikes {

    @EmbeddedId
    private VibeLikeId id;

    @Column(name = "liked_by_name")
    private String likedByName;

    @Column(name = "created_dt")
    private LocalDateTime createdDate;
}
