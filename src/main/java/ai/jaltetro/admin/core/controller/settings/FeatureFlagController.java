/*
 * Serves server-level feature flags stored as tri-state integers from 0 to 2. The public endpoint
 * needs no admin rights and returns a map of flag keys to booleans from FeatureFlagService, worked
 * out for the caller's numeric user ID, or for null when there is no usable one. The admin
 * endpoints list all flags or update one flag, and both require a user ID in RequestContext plus
 * global access from UserPermissionMappingService. Failures are raised as ApiBusinessException
 * and, where caught, turned into a response whose HTTP status is the error code's own code.
 */
package ai.jaltetro.admin.core.controller.settings;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.entity.settings.FeatureFlag;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.service.auth.UserPermissionMappingService;
import ai.jaltetro.admin.core.service.settings.FeatureFlagService;
import ai.jaltetro.admin.core.util.RequestContext;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.Map;

import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Feature Flag API with tri-state flag values (0, 1, 2).
 */
@RestController
@RequestMapping("/api/feature-flags")
@Tag(name = "Feature Flags", description = "Server-level feature flag APIs")
public class FeatureFlagController {

    /**
     * The flag service owns flag storage and the per-user boolean resolution; the permission
     * service is used only for the super-admin check.
     */
    private final FeatureFlagService featureFlagService;
    private final UserPermissionMappingService userPermissionMappingService;

    public FeatureFlagController(FeatureFlagService featureFlagService,
                                 UserPermissionMappingService userPermissionMappingService) {
        this.featureFlagService = featureFlagService;
        this.userPermissionMappingService = userPermissionMappingService;
    }

    @Operation(summary = "Get public feature flags",
            description = "Public endpoint for frontend runtime to fetch feature flags. " +
                    "Tri-state values are resolved to boolean per-user: 0=false, 2=true, 1 depends on allowlist.")
    @GetMapping("/public")
    public ResponseEntity<ApiResponse<Map<String, Boolean>>> getPublicFlags() {
        // An anonymous or non-numeric caller still gets a 200 here; the service receives null and
        // decides the values for that case.
        Long userId = getCurrentUserId();
        // no-store with must-revalidate keeps browsers and proxies from caching the result,
        // because the map can differ from user to user and changes whenever a flag is updated.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore().mustRevalidate())
                .body(ApiResponse.success(featureFlagService.getPublicFlagMap(userId)));
    }

    @Operation(summary = "Get all feature flags",
            description = "Admin endpoint to list all managed feature flags with tri-state values")
    @GetMapping
    public ResponseEntity<ApiResponse<List<FeatureFlag>>> getAllFlags() {
        try {
            // Both checks sit inside the try, so a missing user becomes a response with the
            // UNAUTHORIZED code and a non-admin one with the FORBIDDEN code.
            String userId = requireCurrentUserId();
            requireSuperAdmin(userId);
            return ResponseEntity.ok(ApiResponse.success(featureFlagService.findAll()));
        } catch (ApiBusinessException ex) {
            return ResponseEntity.status(ex.getErrorCode().getCode()).body(ApiResponse.error(ex));
        }
    }

    @Operation(summary = "Update feature flag",
            description = "Admin endpoint to update a single feature flag with tri-state value " +
                    "(0=open, 1=partial, 2=closed)")
    @PutMapping("/{flagKey}")
    public ResponseEntity<ApiResponse<FeatureFlag>> updateFlag(@PathVariable String flagKey,
                                                               @RequestBody @Valid UpdateFeatureFlagRequest request) {
        // Here the two checks run before the try, so their ApiBusinessException leaves this method
        // instead of being turned into a response in it; only errors from the update itself are
        // caught below.
        String userId = requireCurrentUserId();
        requireSuperAdmin(userId);
        try {
            // The acting user ID is passed along with the new value and description so that the
            // service can record who made the change.
            FeatureFlag updated = featureFlagService.updateFlagTriState(flagKey, request.getFlagValue(),
                    request.getDescription(), userId);
            return ResponseEntity.ok(ApiResponse.success(updated));
        } catch (ApiBusinessException ex) {
            return ResponseEntity.status(ex.getErrorCode().getCode()).body(ApiResponse.error(ex));
        }
    }

    /**
     * Returns a Long for the public endpoint only, trimming first, so " 42 " gives 42 while "abc"
     * or an empty value gives null instead of throwing.
     */
    private Long getCurrentUserId() {
        String userIdStr = RequestContext.getUserId();
        if (userIdStr == null || userIdStr.isBlank()) {
            return null;
        }
        try {
            return Long.parseLong(userIdStr.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Unlike getCurrentUserId, this keeps the ID as an untrimmed string and does not require it to
     * be numeric, because the permission check and the flag update take strings.
     */
    private String requireCurrentUserId() {
        String userId = RequestContext.getUserId();
        if (userId == null || userId.isBlank()) {
            throw new ApiBusinessException(ErrorCode.UNAUTHORIZED, "No valid authentication token provided");
        }
        return userId;
    }

    private void requireSuperAdmin(String userId) {
        if (!userPermissionMappingService.hasGlobalAccess(userId)) {
            throw new ApiBusinessException(ErrorCode.FORBIDDEN, "Only super-admin can manage feature flags");
        }
    }

    public static class UpdateFeatureFlagRequest {
        /**
         * Null, below 0 or above 2 are all rejected, so the service only ever sees 0, 1 or 2.
         */
        @NotNull(message = "flagValue is required")
        @Min(value = 0, message = "flagValue must be 0 (open), 1 (partial), or 2 (closed)")
        @Max(value = 2, message = "flagValue must be 0 (open), 1 (partial), or 2 (closed)")
        private Integer flagValue;

        @Size(max = 255, message = "description length must be <= 255")
        private String description;

        public Integer getFlagValue() {
            return flagValue;
        }

        public void setFlagValue(Integer flagValue) {
            this.flagValue = flagValue;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }
}
