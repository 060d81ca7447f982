/*
 * Exposes one read-only GET endpoint, /api/url-config/docs, that asks the injected settings
 * service for every doc URL configuration and returns that list inside an ApiResponse with HTTP
 * 200. The controller keeps no state of its own besides the service reference.
 */
package ai.jaltetro.admin.core.controller.settings;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.settings.UrlMethodConfig;
import ai.jaltetro.admin.core.service.settings.SysUrlConfigService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * URL Configuration Controller.
 * Provides public APIs for retrieving URL configuration from database.
 */
@RestController
@RequestMapping("/api/url-config")
@Tag(name = "URL Config", description = "URL configuration APIs driven by database")
public class UrlConfigController {

    private final SysUrlConfigService sysUrlConfigService;

    /**
     * This is the only constructor, so Spring injects the service through it, and the final field
     * is assigned exactly once.
     */
    public UrlConfigController(SysUrlConfigService sysUrlConfigService) {
        this.sysUrlConfigService = sysUrlConfigService;
    }

    /**
     * Get all document URL configurations.
     *
     * @return API response containing list of UrlMethodConfig
     */
    @Operation(
            summary = "Get all doc URL configs",
            description = "Public: returns URL configuration details per method from database"
    )
    @GetMapping("/docs")
    public ResponseEntity<ApiResponse<List<UrlMethodConfig>>> getDocsUrls() {
        // All lookup is left to the service: this method adds no filtering, sorting or paging, and
        // it does not catch any exception thrown there.
        List<UrlMethodConfig> docsUrls = sysUrlConfigService.resolveAllDocUrls();
        // When the service call returns, the status is always 200, and even an empty list is
        // wrapped as a success.
        return ResponseEntity.ok().body(ApiResponse.success(docsUrls));
    }
}
