/*
 * Manages school vibe posts with their comments and likes, and keeps like and comment counters on
 * the vibe row in step with the separate comment and like tables. Most methods first read the
 * AuthDto principal from Spring Security's context and pass it to AuthorizationUtils before
 * reading or writing. Creating a comment or a first like increments the matching counter, and
 * removing one decrements it. The @Transactional methods run the counter change and the row change
 * in one transaction. getComments rebuilds reply threads from a flat list ordered by id.
 */
package com.mivonia.school.service;

import com.mivonia.school.dto.AuthDto;
import com.mivonia.school.dto.VibeCommentsDto;
import com.mivonia.school.dto.VibeDto;
import com.mivonia.school.dto.VibeLikeDto;
import com.mivonia.school.exception.ResourceNotFoundException;
import com.mivonia.school.persistence.Vibe;
import com.mivonia.school.persistence.VibeComments;
import com.mivonia.school.persistence.VibeLikes;
import com.mivonia.school.persistence.embedded.VibeLikeId;
import com.mivonia.school.repository.VibeCommentsRepository;
import com.mivonia.school.repository.VibeLikesRepository;
import com.mivonia.school.repository.VibeRepository;
import com.mivonia.school.service.impl.FileManagerService;
import com.mivonia.school.utils.AuthorizationUtils;
import com.mivonia.school.utils.Mapper;

import jakarta.transaction.Transactional;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class VibeService {
    private VibeRepository vibeRepository;
    private VibeCommentsRepository vibeCommentsRepository;
    private final VibeLikesRepository vibeLikesRepository;
    private FileManagerService fileManagerService;

    /**
     * An id on the DTO means an edit: the stored vibe must exist, and the caller must pass the
     * write check against its creator; without an id, the check runs with no owner.
     */
    public Vibe saveVibe(VibeDto vibeDto) {
        String username = ((AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername();
        Vibe vibe;
        if (vibeDto.getId() != null) {
            Vibe savedVibe = vibeRepository.findById(vibeDto.getId()).orElseThrow(() -> new ResourceNotFoundException("Vibe with id: " + vibeDto.getId() + " is not found"));
            AuthDto authDto = ((AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal());
            AuthorizationUtils.checkVibeWrite(authDto, authDto.getSchoolId(), savedVibe.getCreatedBy(), savedVibe.getId());
            // The stored like and comment counts replace whatever the mapping produced, so an edit
            // keeps the creation date, creator and both counters unchanged.
            vibe = Mapper.toVibe(vibeDto, savedVibe.getCreatedDate(), savedVibe.getCreatedBy(), LocalDateTime.now(), username);
            vibe.setLikes(savedVibe.getLikes());
            vibe.setComments(savedVibe.getComments());
        } else {
            AuthDto authDto = ((AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal());
            AuthorizationUtils.checkVibeWrite(authDto, authDto.getSchoolId(), null, null);
            // A new vibe records the caller as creator and modifier, with the current time for
            // both.
            vibe = Mapper.toVibe(vibeDto, LocalDateTime.now(), username, LocalDateTime.now(), username);
        }
        return vibeRepository.save(vibe);
    }

    @Transactional
    public VibeComments saveComment(VibeCommentsDto dto, Long schoolId) {
        AuthDto authDto = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        // An edit is checked against the comment's original author; a new comment is checked with
        // no author.
        if(dto.getId() != null) {
            VibeComments vibeComments = vibeCommentsRepository.findById(dto.getId()).orElseThrow(() -> new ResourceNotFoundException("Comment with id: " + dto.getId() + " is not found"));
            AuthorizationUtils.checkVibeCommentWrite(authDto, vibeComments.getAddedBy(), dto.getVibeId(), schoolId);
        }else {
            AuthorizationUtils.checkVibeCommentWrite(authDto, null, dto.getVibeId(), schoolId);
        }
        VibeComments vibeComments = Mapper.toVibeComments(dto);
        // Only a new comment bumps the vibe's comment count; an edit leaves the count alone.
        if (dto.getId() == null) {
            vibeRepository.incrementComments(vibeComments.getVibeId());
        }
        return vibeCommentsRepository.save(vibeComments);
    }

    public List<List<VibeComments>> getComments(long vibeId, long schoolId) {
        List<VibeComments> comments = vibeCommentsRepository.findAllByVibeIdOrderById(vibeId);
        AuthDto authDto = ((AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal());
        AuthorizationUtils.checkVibeRead(authDto, schoolId);
        // Each comment with no parent becomes the head of one thread, in id order.
        List<VibeComments> vibeCommentsList = comments.stream().filter(comment -> comment.getParentCommentId() == null).toList();
        return vibeCommentsList.stream().map(parentComment -> {
            List<VibeComments> commentChain = new ArrayList<>();
            comments.forEach(comment -> {
                // A comment joins a thread if it is the head or its parent is already in it; the
                // single pass relies on id order, so comments 1 and 2 as roots, 3 replying to 1
                // and 5 replying to 3 give [[1,3,5],[2]].
                if(comment.getId().equals(parentComment.getId()) || commentChain.stream().anyMatch(chained -> Objects.equals(chained.getId(), comment.getParentCommentId()))) {
                    commentChain.add(comment);
                }
            });
            return commentChain;
        }).toList();
    }

    @Transactional
    public VibeLikes addLike(Long vibeId, String username, String likedByName, long schoolId) {
        AuthDto authDto = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        AuthorizationUtils.checkVibeLikeWrite(authDto, username, schoolId, vibeId);
        // The count rises only when this user has not liked the vibe yet, so a repeated like
        // leaves the counter unchanged.
        if (!vibeLikesRepository.existsByIdVibeIdAndIdLikedBy(vibeId, username)) {
            vibeRepository.incrementLikes(vibeId);
        }
        VibeLikes vibeLike = new VibeLikes();
        // The like's key is vibe plus username, so saving again for the same user replaces the row
        // with a fresh createdDate instead of adding a second one.
        VibeLikeId id = new VibeLikeId();
        id.setVibeId(vibeId);
        id.setLikedBy(username);
        vibeLike.setId(id);
        vibeLike.setCreatedDate(LocalDateTime.now());
        vibeLike.setLikedByName(likedByName);
        return vibeLikesRepository.save(vibeLike);
    }

    @Transactional
    public void removeLike(Long vibeId, String username, long schoolId) {
        VibeLikeId id = new VibeLikeId();
        id.setVibeId(vibeId);
        id.setLikedBy(username);
        Optional<VibeLikes> vibeLikes = vibeLikesRepository.findById(id);
        // Unliking a vibe that was never liked does nothing: no check, no decrement, no delete.
        if(vibeLikes.isPresent()) {
            AuthDto authDto = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            AuthorizationUtils.checkVibeLikeWrite(authDto, vibeLikes.get().getId().getLikedBy(), schoolId, vibeId);
            vibeRepository.decrementLikes(vibeId);
            vibeLikesRepository.deleteById(id);
        }
    }
    public List<VibeLikeDto> getLikes(long vibeId, long schoolId) {
        AuthDto authDto = ((AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal());
        AuthorizationUtils.checkVibeRead(authDto, schoolId);
        return vibeLikesRepository.findAllByIdVibeId(vibeId).stream().map(Mapper::toVibeLikesDto).toList();
    }

    public void removeComment(long vibeId, long commentId, long schoolId) {
        AuthDto authDto = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        // The comment must exist, and the caller must pass the write check against its author,
        // before it is deleted.
        VibeComments vibeComments = vibeCommentsRepository.findById(commentId).orElseThrow(() -> new ResourceNotFoundException("Comment with id: " + commentId + " is not found"));
        AuthorizationUtils.checkVibeCommentWrite(authDto, vibeComments.getAddedBy(), vibeId, schoolId);
        vibeCommentsRepository.deleteById(commentId);
        // The counter is decremented on the vibe stored with the comment; the vibeId argument is
        // used only for the authorization check.
        vibeRepository.decrementComments(vibeComments.getVibeId());
    }

    public List<VibeDto> getAllVibes(Long schoolId) {
        AuthDto authDto = ((AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal());
        AuthorizationUtils.checkVibeRead(authDto, schoolId);
        List<Vibe> vibes = vibeRepository.findAllBySchoolId(schoolId);
        return vibes.stream().map(Mapper::toVibeDto).toList();
    }

    /**
     * Stores the given image ids on the vibe through a single repository update.
     */
    public void updateVibePics(Long id, String[] imagesIds) {
        vibeRepository.updateVibePics(id, imagesIds);
    }

    @Transactional
    public void removeVibe(long vibeId, long schoolId) {
        AuthDto authDto = (AuthDto) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        Vibe vibe = vibeRepository.findById(vibeId).orElseThrow(() -> new ResourceNotFoundException("Vibe with id: " + vibeId + " is not found"));
        // The check here uses the school stored on the vibe, whereas saveVibe passes the caller's
        // own school.
        AuthorizationUtils.checkVibeWrite(authDto, vibe.getSchoolId(), vibe.getCreatedBy(), vibeId);
        // The vibe, its likes and its comments are deleted in one transaction, so a failure
        // partway rolls back all three.
        vibeRepository.deleteById(vibeId);
        vibeLikesRepository.deleteByIdVibeId(vibeId);
        vibeCommentsRepository.deleteByVibeId(vibeId);
    }
    /**
     * Spring supplies all four dependencies through this constructor.
     */
    public VibeService(final VibeRepository vibeRepository, final VibeCommentsRepository vibeCommentsRepository,
                       final VibeLikesRepository vibeLikesRepository, final FileManagerService fileManagerService) {
        this.vibeRepository = vibeRepository;
        this.vibeCommentsRepository = vibeCommentsRepository;
        this.vibeLikesRepository = vibeLikesRepository;
        this.fileManagerService = fileManagerService;
    }
}
