/*
 * Exposes REST endpoints for personal access tokens, and each one hands its work to
 * PersonalAccessTokenService. Create, list, revoke and reset read the caller's user id from
 * RequestContext. When no user id is set they answer HTTP 401 with an UNAUTHORIZED error body and
 * never reach the service. Lookup and exchange skip that check and pass the raw token on as
 * received. Successful results are wrapped in ApiResponse.success with HTTP 200. The class-level
 * @Validated is what makes the @Min and @Pattern constraints on the list query parameters take
 * effect.
 */
package ai.jaltetro.admin.core.controller.auth;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.auth.pat.CreatePersonalAccessTokenRequest;
import ai.jaltetro.admin.core.dto.auth.pat.PatDtos;
import ai.jaltetro.admin.core.dto.auth.pat.ResetPersonalAccessTokenRequest;
import ai.jaltetro.admin.core.service.auth.PersonalAccessTokenService;
import ai.jaltetro.admin.core.util.RequestContext;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.Pattern;

import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Personal Access Token API.
 * User-facing: create, list, revoke, reset (require a user in the request context). Also: exchange, lookup.
 */
@RestController
@Validated
@RequestMapping("/api/auth/personal-access-tokens")
public class PersonalAccessTokenController {

    private final PersonalAccessTokenService patService;

    public PersonalAccessTokenController(PersonalAccessTokenService patService) {
        this.patService = patService;
    }

    @PostMapping
    public ResponseEntity<ApiResponse<PatDtos.CreateOrResetResponse>> create(@Valid @RequestBody CreatePersonalAccessTokenRequest request) {
        String userId = RequestContext.getUserId();
        if (userId == null) {
            return ResponseEntity.status(401).body(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        PatDtos.CreateOrResetResponse data = patService.create(userId, request.getName(), request.getExpiresAt());
        return ResponseEntity.ok(ApiResponse.success(data));
    }

    /**
     * All three query parameters are required. Page must be at least 1 and status must be exactly
     * ALL, ACTIVE or EXPIRED (case-sensitive regex), or method validation rejects the call before
     * the body runs. PageSize has no bound here and goes to the service as given.
     */
    @GetMapping
    public ResponseEntity<ApiResponse<PatDtos.ListResponse>> list(
            @RequestParam("page") @Min(1) int page,
            @RequestParam("pageSize") int pageSize,
            @RequestParam("status") @Pattern(regexp = "ALL|ACTIVE|EXPIRED") String status) {
        String userId = RequestContext.getUserId();
        if (userId == null) {
            return ResponseEntity.status(401).body(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        PatDtos.ListResponse data = patService.list(userId, page, pageSize, status);
        return ResponseEntity.ok(ApiResponse.success(data));
    }

    /**
     * Both the caller's user id and the path id go to the service, so it can scope the revoke to
     * that user. On return the response carries success with null data.
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<ApiResponse<Void>> revoke(@PathVariable("id") Long id) {
        String userId = RequestContext.getUserId();
        if (userId == null) {
            return ResponseEntity.status(401).body(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        patService.revoke(userId, id);
        return ResponseEntity.ok(ApiResponse.success(null));
    }

    /**
     * Gives back the same response type as create. Only a new expiry is taken from the body; the
     * name is not resent.
     */
    @PostMapping("/{id}/reset")
    public ResponseEntity<ApiResponse<PatDtos.CreateOrResetResponse>> reset(@PathVariable("id") Long id,
            @Valid @RequestBody ResetPersonalAccessTokenRequest request) {
        String userId = RequestContext.getUserId();
        if (userId == null) {
            return ResponseEntity.status(401).body(ApiResponse.error(ErrorCode.UNAUTHORIZED));
        }
        PatDtos.CreateOrResetResponse data = patService.reset(userId, id, request.getExpiresAt());
        return ResponseEntity.ok(ApiResponse.success(data));
    }

    /** Body: raw PAT string. */
    @PostMapping("/lookup")
    public ResponseEntity<ApiResponse<PatDtos.LookupResponse>> lookup(@RequestBody String rawPat) {
        // The entire request body is taken as the token string, with no trimming and no user
        // check.
        PatDtos.LookupResponse data = patService.lookup(rawPat);
        return ResponseEntity.ok(ApiResponse.success(data));
    }

    /** Authorization: Bearer &lt;PAT&gt;. Exchanges the PAT for the service's exchange response. */
    @PostMapping("/exchange")
    public ResponseEntity<ApiResponse<PatDtos.ExchangeResponse>> exchange(
            @RequestHeader(value = "Authorization", required = false) String authHeader) {
        // A missing header, or one without the exact "Bearer " prefix, results in a null token
        // being passed to the service.
        String pat = extractBearer(authHeader);
        PatDtos.ExchangeResponse data = patService.exchange(pat);
        return ResponseEntity.ok(ApiResponse.success(data));
    }

    /**
     * The prefix check is case-sensitive and includes the space, so "bearer abc" yields null. The
     * prefix is 7 characters long: "Bearer  abc " becomes " abc " after substring(7) and then
     * "abc" after trim.
     */
    private static String extractBearer(String authHeader) {
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            return authHeader.substring(7).trim();
        }
        return null;
    }
}
