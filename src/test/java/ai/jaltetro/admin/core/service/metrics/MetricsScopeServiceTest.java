/*
 * Unit tests for collection listing, each building the service on a Mockito mock of the permission
 * service and stubbing only what that call path reads. One test checks that projectOnly false
 * keeps every collection in order; the other checks that projectOnly true drops a collection whose
 * project lookup is empty.
 */
package ai.jaltetro.admin.core.service.metrics;

import ai.jaltetro.admin.core.dto.metrics.MetricsScopeCollectionDto;
import ai.jaltetro.admin.core.entity.project.Project;
import ai.jaltetro.admin.core.entity.project.ProjectCollection;
import ai.jaltetro.admin.core.service.auth.UserPermissionMappingService;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class MetricsScopeServiceTest {

    @Test
    void getAccessibleCollections_shouldKeepAllCollections_whenProjectOnlyIsFalse() {
        UserPermissionMappingService permissionMappingService = mock(UserPermissionMappingService.class);
        MetricsScopeService metricsScopeService = new MetricsScopeService(permissionMappingService);

        ProjectCollection c1 = new ProjectCollection();
        c1.setId("c-1");
        c1.setName("Collection One");
        ProjectCollection c2 = new ProjectCollection();
        c2.setId("c-2");
        c2.setName("Collection Two");
        // Only the collection lookup is stubbed, because with projectOnly false the short-circuit
        // never calls the per-collection project lookup.
        when(permissionMappingService.getAccessibleCollections("u-1")).thenReturn(List.of(c1, c2));

        List<MetricsScopeCollectionDto> result = metricsScopeService.getAccessibleCollections("u-1", false);

        // Checking ids by index also proves the service keeps the order the permission service
        // gave.
        assertEquals(2, result.size());
        assertEquals("c-1", result.get(0).getId());
        assertEquals("c-2", result.get(1).getId());
    }

    @Test
    void getAccessibleCollections_shouldFilterCollectionsWithoutProjects_whenProjectOnlyIsTrue() {
        UserPermissionMappingService permissionMappingService = mock(UserPermissionMappingService.class);
        MetricsScopeService metricsScopeService = new MetricsScopeService(permissionMappingService);

        ProjectCollection c1 = new ProjectCollection();
        c1.setId("c-1");
        c1.setName("Collection One");
        ProjectCollection c2 = new ProjectCollection();
        c2.setId("c-2");
        c2.setName("Collection Two");
        when(permissionMappingService.getAccessibleCollections("u-1")).thenReturn(List.of(c1, c2));

        // The project needs only an id, since the filter looks only at whether the returned list
        // is empty.
        Project p1 = new Project();
        p1.setId("p-1");

        // The eq matchers tie each stub to one collection id, so c-1 gets one project and c-2 gets
        // an empty list.
        when(permissionMappingService.getAccessibleProjectsInCollection(eq("u-1"), eq("c-1"))).thenReturn(List.of(p1));
        when(permissionMappingService.getAccessibleProjectsInCollection(eq("u-1"), eq("c-2"))).thenReturn(List.of());

        List<MetricsScopeCollectionDto> result = metricsScopeService.getAccessibleCollections("u-1", true);

        // c-1 passes the filter with one project and c-2 is dropped for its empty list, leaving a
        // single DTO.
        assertEquals(1, result.size());
        assertEquals("c-1", result.get(0).getId());
    }
}
