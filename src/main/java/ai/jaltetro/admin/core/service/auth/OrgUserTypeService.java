/*
 * Maps a user to a quota subject key: SUPER_ADMIN with global access, otherwise NON_SUPER_ADMIN,
 * matching the keys OrgCreateQuotaService looks up.
 */
package ai.jaltetro.admin.core.service.auth;

import org.springframework.stereotype.Service;

@Service
public class OrgUserTypeService {

    private final UserPermissionMappingService userPermissionMappingService;

    public OrgUserTypeService(UserPermissionMappingService userPermissionMappingService) {
        this.userPermissionMappingService = userPermissionMappingService;
    }

    public String resolveUserType(String userId) {
        return userPermissionMappingService.hasGlobalAccess(userId) ? "SUPER_ADMIN" : "NON_SUPER_ADMIN";
    }
}
