/*
 * Maps one row of asset_collection as a JPA entity that links an asset repository to an
 * organization, and optionally to a project, by storing their id and uids as plain values, with no
 * association mappings. Only repositoryId is required; collectionUid, projectUid and status are
 * nullable. status and the audit fields have setters but no getters, and id has neither, so
 * through this class only repositoryId, collectionUid and projectUid can be read back.
 */
package ai.jaltetro.admin.core.entity.repo;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * JPA entity for one grant of an asset repository (table asset_collection): to an organization
 * when projectUid is null, otherwise to that project.
 */
@Entity
@Table(name = "asset_collection")
public class AssetCollection {

    /**
     * Database identity assigned on insert, with no accessor in this class.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // asset_repository.id
    @Column(name = "repository_id", nullable = false)
    private Long repositoryId;

    // project_collections.collection_uid
    @Column(name = "collection_uid", length = 255)
    private String collectionUid;

    // projects.project_uid
    @Column(name = "project_uid", length = 255)
    private String projectUid;

    // active
    @Column(name = "status", length = 20)
    private String status;

    @Column(name = "created_by", length = 255)
    private String createdBy;

    @Column(name = "updated_by", length = 255)
    private String updatedBy;

    /**
     * dateCreated and dateUpdated are nullable and are set only through their setters; nothing in
     * this class stamps them.
     */
    @Column(name = "date_created")
    private LocalDateTime dateCreated;

    @Column(name = "date_updated")
    private LocalDateTime dateUpdated;

    public Long getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(Long repositoryId) {
        this.repositoryId = repositoryId;
    }

    public String getCollectionUid() {
        return collectionUid;
    }

    public void setCollectionUid(String collectionUid) {
        this.collectionUid = collectionUid;
    }

    public String getProjectUid() {
        return projectUid;
    }

    public void setProjectUid(String projectUid) {
        this.projectUid = projectUid;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public void setDateCreated(LocalDateTime dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setDateUpdated(LocalDateTime dateUpdated) {
        this.dateUpdated = dateUpdated;
    }
}
