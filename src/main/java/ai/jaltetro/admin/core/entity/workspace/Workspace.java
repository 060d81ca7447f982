package ai.jaltetro.admin.core.entity.workspace;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.List;

/**
 * JPA entity for one workspace (table workspaces), also returned as is by the workspace API.
 * collectionId, projectId and ownerId are kept as text. The resource lists, display names and
 * Git fields are not columns: the service fills them from workspace_resource_links, users and
 * project_repositories on read.
 */
@Entity
@Table(name = "workspaces", indexes = {
        @Index(name = "idx_workspaces_collection_project", columnList = "collection_id, project_id"),
        @Index(name = "idx_workspaces_project", columnList = "project_id"),
        @Index(name = "idx_workspaces_owner", columnList = "owner_id")
})
public class Workspace {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Required and unique. Unlike WorkspaceArtifact there is no pre-persist step, so the caller
    // must set it before saving.
    @Column(name = "guid", nullable = false, unique = true, length = 64)
    private String guid;

    @Column(name = "name", length = 255)
    private String name;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    // project_collections.id as text
    @Column(name = "collection_id", length = 64)
    private String collectionId;

    // projects.id as text; the metrics SQL compares it with a string parameter.
    @Column(name = "project_id", length = 64)
    private String projectId;

    // User id as text, indexed for lookups by owner.
    @Column(name = "owner_id", length = 64)
    private String ownerId;

    // Active or Archived
    @Column(name = "status", length = 32)
    private String status;

    // Stored by name.
    @Enumerated(EnumType.STRING)
    @Column(name = "type", length = 20)
    private WorkspaceType type;

    // project_repositories.id; required for CODE workspaces.
    @Column(name = "project_repository_id")
    private Long projectRepositoryId;

    // JPA reads and writes this Instant field directly because @Id sits on a field; the String
    // accessors only shape the JSON. Nothing fills it on save, so leaving it null makes the insert
    // fail.
    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    // Same rules as createdAt.
    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    // A user id as text, or "system".
    @Column(name = "created_by", length = 255)
    private String createdBy;

    @Column(name = "updated_by", length = 255)
    private String updatedBy;

    /*
     * The lists stay null unless set: on update a non-null list replaces every link of that kind,
     * while null leaves the links alone. toolsetGitUrls and specGitUrls hold registry ids.
     */
    @Transient
    private List<String> contextIds;

    @Transient
    private List<String> toolsetGitUrls;

    @Transient
    private List<String> specGitUrls;

    // Filled on read from users; setting it never reaches the database.
    @Transient
    private String createdByName;

    @Transient
    private String updatedByName;

    // Display only, built from the bound repository.
    @Transient
    private String gitUrl;

    @Transient
    private String gitBranch;

    // Always cleared before a workspace is returned.
    @Transient
    private String gitHubToken;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public WorkspaceType getType() {
        return type;
    }

    public void setType(WorkspaceType type) {
        this.type = type;
    }

    public Long getProjectRepositoryId() {
        return projectRepositoryId;
    }

    public void setProjectRepositoryId(Long projectRepositoryId) {
        this.projectRepositoryId = projectRepositoryId;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public List<String> getContextIds() {
        return contextIds;
    }

    public void setContextIds(List<String> contextIds) {
        this.contextIds = contextIds;
    }

    public List<String> getToolsetGitUrls() {
        return toolsetGitUrls;
    }

    public void setToolsetGitUrls(List<String> toolsetGitUrls) {
        this.toolsetGitUrls = toolsetGitUrls;
    }

    public List<String> getSpecGitUrls() {
        return specGitUrls;
    }

    public void setSpecGitUrls(List<String> specGitUrls) {
        this.specGitUrls = specGitUrls;
    }

    public String getCreatedByName() {
        return createdByName;
    }

    public void setCreatedByName(String createdByName) {
        this.createdByName = createdByName;
    }

    public String getUpdatedByName() {
        return updatedByName;
    }

    public void setUpdatedByName(String updatedByName) {
        this.updatedByName = updatedByName;
    }

    public String getGitUrl() {
        return gitUrl;
    }

    public void setGitUrl(String gitUrl) {
        this.gitUrl = gitUrl;
    }

    public String getGitBranch() {
        return gitBranch;
    }

    public void setGitBranch(String gitBranch) {
        this.gitBranch = gitBranch;
    }

    public String getGitHubToken() {
        return gitHubToken;
    }

    public void setGitHubToken(String gitHubToken) {
        this.gitHubToken = gitHubToken;
    }

    /**
     * ISO-8601 text of created_at, or null; shown as createdAt in JSON.
     */
    @JsonProperty("createdAt")
    public String getCreatedAtString() {
        // Instant.toString is always UTC: an input of "2024-01-05T18:00:00+08:00" comes back as
        // "2024-01-05T10:00:00Z".
        return createdAt != null ? createdAt.toString() : null;
    }

    /**
     * Takes ISO-8601 text; see {@link #parseIsoInstant(String, String)}.
     */
    public void setCreatedAt(String createdAt) {
        // Jackson uses this setter for the createdAt property. Null or blank input clears the
        // value.
        this.createdAt = parseIsoInstant(createdAt, "createdAt");
    }

    // Hidden from Jackson so it is not bound as a second property. It serves code that already
    // holds an Instant.
    @JsonIgnore
    public void setCreatedAtInstant(Instant createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * ISO-8601 text of updated_at, or null; shown as updatedAt in JSON.
     */
    @JsonProperty("updatedAt")
    public String getUpdatedAtString() {
        return updatedAt != null ? updatedAt.toString() : null;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = parseIsoInstant(updatedAt, "updatedAt");
    }

    @JsonIgnore
    public void setUpdatedAtInstant(Instant updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Null or blank gives null. Accepts an instant ("2024-01-05T10:00:00Z"), an offset date-time
     * ("2024-01-05T18:00:00+08:00") or a local date-time, which is read as UTC; anything else
     * throws IllegalArgumentException.
     */
    static Instant parseIsoInstant(String value, String field) {
        // Explicit null or blank input clears the field rather than failing.
        if (value == null || value.isBlank()) {
            return null;
        }
        // Leading and trailing spaces are tolerated; the error message still shows the untrimmed
        // input.
        String v = value.trim();
        try {
            // Forms are tried from most to least specific, and each parse failure falls through to
            // the next.
            return Instant.parse(v);
        } catch (DateTimeParseException ignored) {
            // try the next form
        }
        try {
            // Converted to UTC: "2024-01-05T18:00:00+08:00" becomes 2024-01-05T10:00:00Z.
            return OffsetDateTime.parse(v).toInstant();
        } catch (DateTimeParseException ignored) {
            // try the next form
        }
        try {
            // The text has no zone, so it is taken as UTC, not the server's default zone:
            // "2024-01-05T10:00:00" becomes 10:00Z.
            return LocalDateTime.parse(v).toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException e) {
            // A date without a time, such as "2024-01-05", ends here. Only this last parse error
            // is kept as the cause.
            throw new IllegalArgumentException("Invalid ISO-8601 date-time for " + field + ": " + value, e);
        }
    }
}
