/*
 * Binds the body of a token creation request; its constraints act only when the caller runs Bean
 * Validation on it, for example through @Valid.
 */
package ai.jaltetro.admin.core.dto.auth.pat;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.Instant;

/**
 * 创建个人访问令牌请求：名称与过期时间（ISO-8601）。
 */
public class CreatePersonalAccessTokenRequest {

    @NotBlank
    @Size(max = 64)
    private String name;

    /**
     * Only presence is checked, so an instant already in the past passes.
     */
    @NotNull
    private Instant expiresAt;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Instant getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(Instant expiresAt) {
        this.expiresAt = expiresAt;
    }
}
