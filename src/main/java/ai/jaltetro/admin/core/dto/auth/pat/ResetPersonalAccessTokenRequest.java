/*
 * Binds a reset request holding only the new expiry; @NotNull rejects a missing value once
 * validated, but a past instant still passes.
 */
package ai.jaltetro.admin.core.dto.auth.pat;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;

/**
 * 重置个人访问令牌请求：新的过期时间（ISO-8601）。
 */
public class ResetPersonalAccessTokenRequest {

    @NotNull
    private Instant expiresAt;

    public Instant getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(Instant expiresAt) {
        this.expiresAt = expiresAt;
    }
}
