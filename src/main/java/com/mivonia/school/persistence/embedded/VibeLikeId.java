package com.mivonia.school.persistence.embedded;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.Data;

/**
 * One like of one vibe; likedBy is the liker's username, so a user likes a vibe at most once.
 */
@Embeddable
@Data
public class VibeLikeId implements Serializable {

    @Column(name = "vibe_id")
    private Long vibeId;

    @Column(name = "liked_by")
    private String likedBy;
}
