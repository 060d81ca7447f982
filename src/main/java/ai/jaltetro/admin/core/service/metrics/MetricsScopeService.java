/*
 * Narrows metrics views to what a user may see, by passing every permission question to
 * UserPermissionMappingService and turning collection and project entities into id-and-name DTOs.
 * The only state is the injected permission service, so calls need no set order, and each call
 * asks that service afresh.
 */
package ai.jaltetro.admin.core.service.metrics;

import ai.jaltetro.admin.core.dto.metrics.MetricsScopeCollectionDto;
import ai.jaltetro.admin.core.dto.metrics.MetricsScopeProjectDto;
import ai.jaltetro.admin.core.entity.project.Project;
import ai.jaltetro.admin.core.entity.project.ProjectCollection;
import ai.jaltetro.admin.core.service.auth.UserPermissionMappingService;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class MetricsScopeService {
    private final UserPermissionMappingService permissionMappingService;

    public MetricsScopeService(UserPermissionMappingService permissionMappingService) {
        this.permissionMappingService = permissionMappingService;
    }

    /**
     * Passes projectOnly as false, so every collection the permission service returns is mapped,
     * in the order it returns them.
     */
    public List<MetricsScopeCollectionDto> getAccessibleCollections(String userId) {
        return getAccessibleCollections(userId, false);
    }

    public List<MetricsScopeCollectionDto> getAccessibleCollections(String userId, boolean projectOnly) {
        // Return the user's accessible collections; with projectOnly, collections without any accessible project are left out.
        // Projects within each collection are still filtered by actual permissions in getAccessibleProjects.
        List<ProjectCollection> collections = permissionMappingService.getAccessibleCollections(userId);
        // The short-circuit skips the project lookup when projectOnly is false; when it is true,
        // each collection costs one extra lookup. For example, c-1 with one accessible project and
        // c-2 with none leave only c-1. Order is kept, and toList gives an unmodifiable list.
        return collections.stream().filter(collection -> !projectOnly || !permissionMappingService
                .getAccessibleProjectsInCollection(userId, collection.getId()).isEmpty())
                .map(c -> new MetricsScopeCollectionDto(c.getId(), c.getName())).toList();
    }

    public List<MetricsScopeProjectDto> getAccessibleProjects(String userId, String collectionId) {
        // An empty project list from the permission service gives an empty result; each DTO also
        // carries the project's own collection id.
        List<Project> projects = permissionMappingService.getAccessibleProjectsInCollection(userId, collectionId);
        return projects.stream()
                .map(p -> new MetricsScopeProjectDto(p.getId(), p.getName(), p.getCollectionId()))
                .toList();
    }

    public boolean hasAccessToCollection(String userId, String collectionId) {
        return permissionMappingService.hasAccessToCollection(userId, collectionId);
    }

    public boolean hasAccessToProject(String userId, String projectId) {
        return permissionMappingService.hasAccessToProject(userId, projectId);
    }

    /**
     * Super-admin status is read as global access in the permission service.
     */
    public boolean isSuperAdmin(String userId) {
        return permissionMappingService.hasGlobalAccess(userId);
    }
}
