/*
 * Unit tests for ProjectService.getProjectStats, using mocked repositories. A mocked
 * ApplicationContext is written into the private applicationContext field by reflection. It
 * returns a mocked UserPermissionMappingService from getBean. The tests cover four cases: the user
 * count comes from countUsersForProject called with the collection id and project id as strings,
 * getUsersForProject is never called, a missing project gives zero users, and a non-numeric id
 * gives zero statistics. Each test builds its own mocks, so no state is shared between tests.
 */
package ai.jaltetro.admin.core.service.project;

import ai.jaltetro.admin.core.dto.project.ProjectStats;
import ai.jaltetro.admin.core.entity.project.ProjectEntity;
import ai.jaltetro.admin.core.repository.auth.UserRepository;
import ai.jaltetro.admin.core.repository.project.ProjectRepository;
import ai.jaltetro.admin.core.service.auth.UserPermissionMappingService;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * ProjectService 优化验证测试
 *
 * 验证 getProjectStats() 使用 countUsersForProject() 而非 getUsersForProject()，
 * 并正确计算用户数量。
 */
class ProjectServiceOptimizationTest {

    /**
     * With collectionId 10 and id 1 on the entity, the expected call is countUsersForProject("10",
     * "1"), which returns 5, so userCount must be 5.
     */
    @Test
    void getProjectStats_validProject_usesCountUsersForProject() {
        ProjectRepository projectRepository = mock(ProjectRepository.class);
        UserRepository userRepository = mock(UserRepository.class);

        // The context is not a constructor argument, so it is set later by reflection.
        ProjectService service = new ProjectService(projectRepository, userRepository);

        // Arrange: 创建一个 ProjectEntity 实体
        ProjectEntity entity = new ProjectEntity();
        entity.setId(1L);
        entity.setGuid("guid-1");
        entity.setCollectionId(10L);
        entity.setName("Test Project");
        entity.setStatus("Active");
        entity.setDateCreated(LocalDateTime.now());

        // getProjectStats("1") must parse to 1L to reach this stub.
        when(projectRepository.findById(1L)).thenReturn(Optional.of(entity));

        // mock 的 ApplicationContext，稍后通过反射注入
        ApplicationContext appCtx = mock(ApplicationContext.class);
        UserPermissionMappingService permissionService = mock(UserPermissionMappingService.class);

        // countUsersForProject 返回 5
        when(permissionService.countUsersForProject("10", "1")).thenReturn(5L);

        when(appCtx.getBean(UserPermissionMappingService.class)).thenReturn(permissionService);

        // 通过反射设置 ProjectService 的 ApplicationContext 字段
        try {
            // If the field is renamed, getDeclaredField throws NoSuchFieldException and the test
            // fails through fail().
            Field field = ProjectService.class.getDeclaredField("applicationContext");
            field.setAccessible(true);
            field.set(service, appCtx);
        } catch (Exception e) {
            fail("Failed to set ApplicationContext via reflection: " + e.getMessage());
        }

        // Act
        ProjectStats stats = service.getProjectStats("1");

        // Assert: userCount == 5，且调用了 countUsersForProject("10", "1")
        assertEquals(5, stats.getUserCount());
        // A plain verify demands exactly one call with these arguments.
        verify(permissionService).countUsersForProject("10", "1");
    }

    /**
     * The count is stubbed to 0 only so that the call succeeds. This test checks that the
     * list-based lookup is not used.
     */
    @Test
    void getProjectStats_validProject_doesNotCallGetUsersForProject() {
        ProjectRepository projectRepository = mock(ProjectRepository.class);
        UserRepository userRepository = mock(UserRepository.class);

        ProjectService service = new ProjectService(projectRepository, userRepository);

        // Arrange: 创建一个 ProjectEntity 实体
        ProjectEntity entity = new ProjectEntity();
        entity.setId(1L);
        entity.setGuid("guid-1");
        entity.setCollectionId(10L);
        entity.setName("Test Project");
        entity.setStatus("Active");
        entity.setDateCreated(LocalDateTime.now());

        when(projectRepository.findById(1L)).thenReturn(Optional.of(entity));

        // mock 的 ApplicationContext，稍后通过反射注入
        ApplicationContext appCtx = mock(ApplicationContext.class);
        UserPermissionMappingService permissionService = mock(UserPermissionMappingService.class);

        when(permissionService.countUsersForProject("10", "1")).thenReturn(0L);

        when(appCtx.getBean(UserPermissionMappingService.class)).thenReturn(permissionService);

        // 通过反射设置 ProjectService 的 ApplicationContext 字段
        try {
            Field field = ProjectService.class.getDeclaredField("applicationContext");
            field.setAccessible(true);
            field.set(service, appCtx);
        } catch (Exception e) {
            fail("Failed to set ApplicationContext via reflection: " + e.getMessage());
        }

        // Act
        service.getProjectStats("1");

        // Assert: 验证 getUsersForProject 从未被调用
        verify(permissionService, never()).getUsersForProject(anyString());
    }

    /**
     * With findById returning an empty Optional, the service must not ask the permission service
     * for a count.
     */
    @Test
    void getProjectStats_projectNotFound_userCountIsZero() {
        ProjectRepository projectRepository = mock(ProjectRepository.class);
        UserRepository userRepository = mock(UserRepository.class);

        ProjectService service = new ProjectService(projectRepository, userRepository);

        // Arrange: 项目不存在
        when(projectRepository.findById(999L)).thenReturn(Optional.empty());

        // mock 的 ApplicationContext，稍后通过反射注入
        ApplicationContext appCtx = mock(ApplicationContext.class);
        UserPermissionMappingService permissionService = mock(UserPermissionMappingService.class);

        when(appCtx.getBean(UserPermissionMappingService.class)).thenReturn(permissionService);

        // 通过反射设置 ProjectService 的 ApplicationContext 字段
        try {
            Field field = ProjectService.class.getDeclaredField("applicationContext");
            field.setAccessible(true);
            field.set(service, appCtx);
        } catch (Exception e) {
            fail("Failed to set ApplicationContext via reflection: " + e.getMessage());
        }

        // Act
        ProjectStats stats = service.getProjectStats("999");

        // Assert: 项目不存在时 userCount == 0，且从未调用 countUsersForProject
        assertEquals(0, stats.getUserCount());
        // Proves that the missing project stops the work before the count lookup, not just that
        // the result happens to be zero.
        verify(permissionService, never()).countUsersForProject(anyString(), anyString());
    }

    /**
     * No findById stub is set up here, because "abc" should fail to parse before any repository
     * lookup.
     */
    @Test
    void getProjectStats_invalidProjectId_returnsZeroStats() {
        ProjectRepository projectRepository = mock(ProjectRepository.class);
        UserRepository userRepository = mock(UserRepository.class);

        ProjectService service = new ProjectService(projectRepository, userRepository);

        // Arrange: mock 的 ApplicationContext，稍后通过反射注入
        ApplicationContext appCtx = mock(ApplicationContext.class);
        UserPermissionMappingService permissionService = mock(UserPermissionMappingService.class);

        when(appCtx.getBean(UserPermissionMappingService.class)).thenReturn(permissionService);

        // 通过反射设置 ProjectService 的 ApplicationContext 字段
        try {
            Field field = ProjectService.class.getDeclaredField("applicationContext");
            field.setAccessible(true);
            field.set(service, appCtx);
        } catch (Exception e) {
            fail("Failed to set ApplicationContext via reflection: " + e.getMessage());
        }

        // Act: 传入非数字的 projectId
        ProjectStats stats = service.getProjectStats("abc");

        // Assert: 返回零值统计，不崩溃
        assertEquals(0, stats.getUserCount());
        // Both user and workspace counts are expected to be zero, and no exception may escape for
        // a non-numeric id.
        assertEquals(0, stats.getWorkspaceCount());
    }
}
