/*
 * Decides whether a project's repository access uses "none" or "token" auth, turns that decision
 * into credentials, writes the token onto the settings entity and fills the response. Create and
 * update each follow the same order: call the matching resolveAuthType method first, then pass its
 * result to the matching buildCredentials and applyAuthSecrets methods. On update, a request value
 * wins and a missing one falls back to the stored entity. A "basic" or "password" type is refused
 * before anything else is looked at.
 */
package ai.jaltetro.admin.core.service.project;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.project.ProjectSettingResponse;
import ai.jaltetro.admin.core.dto.project.RepositoryAuthCredentials;
import ai.jaltetro.admin.core.dto.project.UpdateProjectSettingRequest;
import ai.jaltetro.admin.core.entity.project.ProjectSettingEntity;
import ai.jaltetro.admin.core.exception.ApiBusinessException;

import org.springframework.stereotype.Service;

/**
 * 项目仓库认证：创建/更新时的字段解析、与实体/响应的组装。
 */
@Service
public class ProjectRepositoryAuthService {

    /**
     * Stands in for the real token in responses, so callers learn only whether a token is stored.
     */
    private static final String TOKEN_MASK = "****";

    /**
     * A missing or blank type passes; "basic" or "password" in any letter case, padded or not,
     * throws BAD_REQUEST.
     */
    private void rejectLegacyBasicAuth(UpdateProjectSettingRequest request) {
        String raw = trimToNull(request.getRepositoryAuthType());
        if (raw == null) {
            return;
        }
        String s = raw.trim().toLowerCase();
        if ("basic".equals(s) || "password".equals(s)) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Basic 鉴权已移除，请使用 Token 或无鉴权");
        }
    }

    /**
     * Yields "token" only when the normalized mode is not "none" and the request carries a
     * non-blank token. Example: type "token" with token "   " resolves to "none".
     */
    public String resolveAuthTypeForCreate(UpdateProjectSettingRequest request) {
        rejectLegacyBasicAuth(request);
        String mode = RepositoryAuthCredentials.normalizeAuthType(request.getRepositoryAuthType());
        if ("none".equals(mode)) {
            return "none";
        }
        String t = trimToNull(request.getToken());
        if (t == null) {
            return "none";
        }
        return "token";
    }

    public String resolveAuthTypeForUpdate(UpdateProjectSettingRequest request, ProjectSettingEntity entity) {
        rejectLegacyBasicAuth(request);
        String raw = trimToNull(request.getRepositoryAuthType());
        // A blank or missing type in the request keeps the stored mode, so an update that changes
        // only the token does not switch auth off.
        String mode = raw != null
                ? RepositoryAuthCredentials.normalizeAuthType(request.getRepositoryAuthType())
                : RepositoryAuthCredentials.normalizeAuthType(entity.getRepositoryAuthType());
        if ("none".equals(mode)) {
            return "none";
        }
        String tReq = request.getToken();
        // A null request token keeps the stored one, but a non-null blank token counts as clearing
        // it. Example: the stored token is "abc" and the request token is "" gives "none".
        String t = tReq != null ? trimToNull(tReq) : trimToNull(entity.getToken());
        if (t == null) {
            return "none";
        }
        return "token";
    }

    /**
     * resolvedAuth must come from resolveAuthTypeForCreate; any value other than "none" is treated
     * as token auth.
     */
    public RepositoryAuthCredentials buildCredentialsForCreate(UpdateProjectSettingRequest request, String resolvedAuth) {
        if ("none".equals(resolvedAuth)) {
            return RepositoryAuthCredentials.anonymous();
        }
        return RepositoryAuthCredentials.forToken(request.getToken());
    }

    public RepositoryAuthCredentials buildCredentialsForUpdate(UpdateProjectSettingRequest request, ProjectSettingEntity entity, String resolvedAuth) {
        if ("none".equals(resolvedAuth)) {
            return RepositoryAuthCredentials.anonymous();
        }
        String tReq = request.getToken();
        // Picks the token the same way resolveAuthTypeForUpdate did, so the credentials match the
        // resolved mode.
        String t = tReq != null ? trimToNull(tReq) : trimToNull(entity.getToken());
        return RepositoryAuthCredentials.forToken(t);
    }

    /**
     * Uses only persisted fields; any normalized type other than "none" is treated as token auth.
     */
    public RepositoryAuthCredentials credentialsFromStoredEntity(ProjectSettingEntity entity) {
        String authType = RepositoryAuthCredentials.normalizeAuthType(entity.getRepositoryAuthType());
        if ("none".equals(authType)) {
            return RepositoryAuthCredentials.anonymous();
        }
        return RepositoryAuthCredentials.forToken(entity.getToken());
    }

    public void applyAuthSecretsOnCreate(ProjectSettingEntity entity, UpdateProjectSettingRequest request, String resolvedAuth) {
        // Clears the token when auth resolves to "none", so no secret outlives the switch.
        if ("none".equals(resolvedAuth)) {
            entity.setToken(null);
            return;
        }
        entity.setToken(trimToNull(request.getToken()));
    }

    public void applyAuthSecretsOnUpdate(ProjectSettingEntity entity, UpdateProjectSettingRequest request, String resolvedAuth) {
        if ("none".equals(resolvedAuth)) {
            entity.setToken(null);
            return;
        }
        // A null request token leaves the stored token unchanged, which matches the fallback used
        // during resolution.
        if (request.getToken() != null) {
            entity.setToken(trimToNull(request.getToken()));
        }
    }

    public void applyAuthFieldsToResponse(ProjectSettingEntity e, ProjectSettingResponse r) {
        String at = RepositoryAuthCredentials.normalizeAuthType(e.getRepositoryAuthType());
        r.setRepositoryAuthType(at);
        if ("none".equals(at)) {
            r.setTokenMasked(null);
        } else {
            // Example: type "token" with stored token " x " gives "****"; with a blank stored
            // token it gives null.
            r.setTokenMasked(trimToNull(e.getToken()) != null ? TOKEN_MASK : null);
        }
    }

    /**
     * Null, empty and whitespace-only input all become null; anything else comes back trimmed.
     */
    private String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
