/*
 * Manages personal access tokens for users: creating, listing, revoking and resetting them, and
 * turning a raw token into a JWT. A raw token is random bytes behind a fixed marker. Only its
 * first 12 characters are stored in clear, as a lookup key, and the full token is stored only as a
 * bcrypt hash, so the raw value is seen only in the create or reset response. Lookup and exchange
 * fetch candidate rows by that prefix, confirm the match with bcrypt, then require the row to be
 * neither revoked nor expired. Reset stamps rotatedAt, and validatePatJwtIfNeeded then rejects
 * JWTs issued at or before that moment.
 */
package ai.jaltetro.admin.core.service.auth;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.auth.pat.PatDtos;
import ai.jaltetro.admin.core.entity.auth.PersonalAccessTokenEntity;
import ai.jaltetro.admin.core.entity.auth.User;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.repository.auth.PersonalAccessTokenRepository;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PersonalAccessTokenService {

    private static final LoggerUtil log = LoggerUtil.of(PersonalAccessTokenService.class);
    /**
     * One shared generator serves every token created or reset by this service.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    /**
     * Written to each row's hashAlgo column and compared case-insensitively in matchesToken; rows
     * with any other value can never match.
     */
    private static final String HASH_ALGO_BCRYPT = "BCRYPT";

    private final PersonalAccessTokenRepository patRepository;
    private final UserService userService;
    private final JwtTokenService jwtTokenService;
    private final BCryptPasswordEncoder bCryptPasswordEncoder;

    public PersonalAccessTokenService(PersonalAccessTokenRepository patRepository,
                                      UserService userService,
                                      JwtTokenService jwtTokenService,
                                      @Value("${pat.hash.bcrypt.strength:10}") int bcryptStrength) {
        this.patRepository = patRepository;
        this.userService = userService;
        this.jwtTokenService = jwtTokenService;
        // The configured cost (default 10) is clamped to 4..31 before the encoder is built, so an
        // out-of-range property still yields a working encoder.
        this.bCryptPasswordEncoder = new BCryptPasswordEncoder(normalizeBcryptStrength(bcryptStrength));
    }

    @Transactional
    public PatDtos.CreateOrResetResponse create(String userId, String name, Instant expiresAt) {
        // A userId that is not a number fails here with UNAUTHORIZED before any other input is
        // checked.
        Long uid = parseUserId(userId);
        validateName(name);
        LocalDateTime expiresAtUtc = validateFuture(expiresAt, "expiresAt must be a future time");

        // The duplicate check and the stored name both use the trimmed name, so " ci " and "ci"
        // are the same name; the check is passed the current UTC time.
        if (patRepository.existsActiveByNameIgnoreCase(uid, name.trim(), nowUtc())) {
            throw new ApiBusinessException(ErrorCode.CONFLICT, "token name already exists");
        }

        // The raw token is hashed and then only returned to the caller; nothing in this service
        // can recover it later.
        String rawPat = generateRawPat();
        String lookupPrefix = buildLookupPrefix(rawPat);
        String tokenHash = hashTokenBcrypt(rawPat);
        LocalDateTime now = nowUtc();

        PersonalAccessTokenEntity entity = new PersonalAccessTokenEntity();
        entity.setUserId(uid);
        entity.setName(name.trim());
        entity.setTokenPrefix(lookupPrefix);
        entity.setTokenHash(tokenHash);
        entity.setHashAlgo(HASH_ALGO_BCRYPT);
        entity.setExpiresAt(expiresAtUtc);
        entity.setCreatedAt(now);
        entity.setUpdatedAt(now);
        PersonalAccessTokenEntity saved = patRepository.save(entity);

        log.info("[PAT] 创建个人访问令牌成功", new LogTag("user_id", userId), new LogTag("pat_id", String.valueOf(saved.getId())));
        return toCreateOrReset(saved, rawPat);
    }

    public PatDtos.ListResponse list(String userId, int page, int pageSize, String status) {
        Long uid = parseUserId(userId);
        validatePage(page, pageSize);
        String normalizedStatus = normalizeStatus(status);
        LocalDateTime now = nowUtc();
        // Callers page from 1 while Spring pages from 0, so page 2 with size 20 reads rows 20..39.
        // Ordering comes from the specification, hence Sort.unsorted().
        Pageable pageable = PageRequest.of(page - 1, pageSize, Sort.unsorted());
        Specification<PersonalAccessTokenEntity> specification = buildListSpec(uid, normalizedStatus, now);
        Page<PersonalAccessTokenEntity> pageResult = patRepository.findAll(specification, pageable);
        List<PatDtos.Item> paged = pageResult.getContent().stream().map(this::toListItem).toList();

        PatDtos.ListResponse response = new PatDtos.ListResponse();
        response.setItems(paged);
        // Converts the 0-based page number back to the 1-based form the caller sent.
        response.setPage(pageResult.getNumber() + 1);
        response.setPageSize(pageResult.getSize());
        response.setTotal(pageResult.getTotalElements());
        response.setTotalPages(pageResult.getTotalPages());
        response.setHasNext(pageResult.hasNext());
        return response;
    }

    @Transactional
    public void revoke(String userId, Long patId) {
        PersonalAccessTokenEntity token = loadOwnedToken(userId, patId);
        // Revoking twice is a no-op: no error is raised and the first revokedAt and updatedAt are
        // kept.
        if (token.getRevokedAt() != null) {
            return;
        }
        LocalDateTime now = nowUtc();
        token.setRevokedAt(now);
        token.setUpdatedAt(now);
        patRepository.save(token);
        log.info("[PAT] 撤销个人访问令牌成功", new LogTag("user_id", userId), new LogTag("pat_id", String.valueOf(patId)));
    }

    @Transactional
    public PatDtos.CreateOrResetResponse reset(String userId, Long patId, Instant expiresAt) {
        PersonalAccessTokenEntity token = loadOwnedToken(userId, patId);
        // Revoked tokens cannot be brought back, but an expired one can, because the new expiry
        // only has to be in the future.
        if (token.getRevokedAt() != null) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "token is revoked");
        }
        LocalDateTime expiresAtUtc = validateFuture(expiresAt, "expiresAt must be a future time");
        LocalDateTime now = nowUtc();
        String rawPat = generateRawPat();
        // A fresh secret gives a new prefix and hash, so the old raw token stops matching in
        // lookup and exchange.
        token.setTokenPrefix(buildLookupPrefix(rawPat));
        token.setTokenHash(hashTokenBcrypt(rawPat));
        token.setHashAlgo(HASH_ALGO_BCRYPT);
        // JWTs issued from the old secret are refused from now on by validatePatJwtIfNeeded.
        token.setRotatedAt(now);
        token.setExpiresAt(expiresAtUtc);
        token.setUpdatedAt(now);
        PersonalAccessTokenEntity saved = patRepository.save(token);
        log.info("[PAT] 重置个人访问令牌成功", new LogTag("user_id", userId), new LogTag("pat_id", String.valueOf(patId)));
        return toCreateOrReset(saved, rawPat);
    }

    public PatDtos.LookupResponse lookup(String rawPat) {
        if (rawPat == null || rawPat.isBlank()) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "PAT is required");
        }
        String prefix = buildLookupPrefix(rawPat);
        // Several rows can share a 12-character prefix, so each candidate is checked with bcrypt
        // and the first match wins.
        List<PersonalAccessTokenEntity> candidates = patRepository.findByTokenPrefix(prefix);
        Optional<PersonalAccessTokenEntity> matched = candidates.stream().filter(t -> matchesToken(rawPat, t)).findFirst();
        PersonalAccessTokenEntity token = matched.orElseThrow(() -> new ApiBusinessException(ErrorCode.NOT_FOUND, "PAT not found"));
        // Revoked or expired tokens fail here with UNAUTHORIZED, even though a missing token gives
        // NOT_FOUND.
        ensureTokenActive(token);
        PatDtos.LookupResponse response = new PatDtos.LookupResponse();
        response.setTokenId(token.getId());
        response.setName(token.getName());
        response.setStatus(statusOf(token));
        response.setUserId(token.getUserId());
        response.setCreatedAt(token.getCreatedAt().toInstant(ZoneOffset.UTC).toString());
        response.setExpiresAt(token.getExpiresAt().toInstant(ZoneOffset.UTC).toString());
        return response;
    }

    /**
     * Unlike lookup, every failure here, from blank input to an unknown user, is reported as
     * UNAUTHORIZED with no hint of which check failed.
     */
    public PatDtos.ExchangeResponse exchange(String rawPat) {
        if (rawPat == null || rawPat.isBlank()) {
            throw new ApiBusinessException(ErrorCode.UNAUTHORIZED, "invalid PAT");
        }
        String prefix = buildLookupPrefix(rawPat);
        List<PersonalAccessTokenEntity> candidates = patRepository.findByTokenPrefix(prefix);
        Optional<PersonalAccessTokenEntity> matched = candidates.stream().filter(t -> matchesToken(rawPat, t)).findFirst();
        PersonalAccessTokenEntity token = matched.orElseThrow(() -> new ApiBusinessException(ErrorCode.UNAUTHORIZED, "invalid PAT"));
        ensureTokenActive(token);
        User user = userService.findById(String.valueOf(token.getUserId())).orElseThrow(() -> new ApiBusinessException(ErrorCode.UNAUTHORIZED, "user not found"));
        // The PAT id goes into the JWT, and validatePatJwtIfNeeded reads it back to recheck the
        // token on later requests.
        String jwt = jwtTokenService.generateToken(String.valueOf(token.getUserId()), user.getUsername(), token.getId());
        PatDtos.ExchangeResponse response = new PatDtos.ExchangeResponse();
        response.setAccessToken(jwt);
        response.setTokenType("Bearer");
        // The expiry is sent as epoch milliseconds, while other responses in this service use
        // ISO-8601 strings.
        response.setExpiresAt(jwtTokenService.getExpirationDate(jwt).toInstant().toEpochMilli());
        return response;
    }

    /**
     * A null patId means the JWT did not come from a PAT, so there is nothing to check.
     */
    public void validatePatJwtIfNeeded(Long patId, Instant issuedAt) {
        if (patId == null) {
            return;
        }
        PersonalAccessTokenEntity token = patRepository.findById(patId)
                .orElseThrow(() -> new ApiBusinessException(ErrorCode.UNAUTHORIZED, "PAT not found"));
        ensureTokenActive(token);
        if (token.getRotatedAt() != null && issuedAt != null) {
            Instant rotated = token.getRotatedAt().toInstant(ZoneOffset.UTC);
            // The issue time must be strictly after the rotation: with rotatedAt at 10:00:00, a
            // JWT issued at 10:00:00 is refused and one issued at 10:00:01 is accepted.
            if (!issuedAt.isAfter(rotated)) {
                throw new ApiBusinessException(ErrorCode.UNAUTHORIZED, "PAT JWT has been rotated");
            }
        }
    }

    /**
     * Ownership is enforced by looking the row up by both id and user, so another user's token id
     * gives NOT_FOUND rather than a separate forbidden error.
     */
    private PersonalAccessTokenEntity loadOwnedToken(String userId, Long patId) {
        Long uid = parseUserId(userId);
        if (patId == null || patId <= 0) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "id format is invalid");
        }
        return patRepository.findByIdAndUserId(patId, uid)
                .orElseThrow(() -> new ApiBusinessException(ErrorCode.NOT_FOUND, "token not found"));
    }

    private void ensureTokenActive(PersonalAccessTokenEntity token) {
        if (token.getRevokedAt() != null) {
            throw new ApiBusinessException(ErrorCode.UNAUTHORIZED, "PAT revoked");
        }
        // A missing expiry counts as expired. A token is still valid in the second equal to
        // expiresAt and fails from the next second.
        if (token.getExpiresAt() == null || nowUtc().isAfter(token.getExpiresAt())) {
            throw new ApiBusinessException(ErrorCode.UNAUTHORIZED, "PAT expired");
        }
    }

    /**
     * Only create and reset return the raw token; the prefix is shown masked and timestamps are
     * ISO-8601 instants in UTC.
     */
    private PatDtos.CreateOrResetResponse toCreateOrReset(PersonalAccessTokenEntity entity, String rawPat) {
        PatDtos.CreateOrResetResponse dto = new PatDtos.CreateOrResetResponse();
        dto.setTokenId(String.valueOf(entity.getId()));
        dto.setToken(rawPat);
        dto.setName(entity.getName());
        dto.setPrefix(maskPrefix(entity.getTokenPrefix()));
        dto.setCreatedAt(entity.getCreatedAt().toInstant(ZoneOffset.UTC).toString());
        dto.setExpiresAt(entity.getExpiresAt().toInstant(ZoneOffset.UTC).toString());
        return dto;
    }

    private PatDtos.Item toListItem(PersonalAccessTokenEntity entity) {
        PatDtos.Item item = new PatDtos.Item();
        item.setTokenId(String.valueOf(entity.getId()));
        item.setName(entity.getName());
        item.setPrefix(maskPrefix(entity.getTokenPrefix()));
        item.setStatus(statusOf(entity));
        item.setCreatedAt(entity.getCreatedAt().toInstant(ZoneOffset.UTC).toString());
        item.setExpiresAt(entity.getExpiresAt().toInstant(ZoneOffset.UTC).toString());
        return item;
    }

    private String statusOf(PersonalAccessTokenEntity entity) {
        if (entity.getRevokedAt() != null) {
            return "REVOKED";
        }
        // Matches the list filter: expiresAt equal to now is still ACTIVE, strictly earlier is
        // EXPIRED.
        if (nowUtc().isAfter(entity.getExpiresAt())) {
            return "EXPIRED";
        }
        return "ACTIVE";
    }

    private String normalizeStatus(String status) {
        if (status == null || status.isBlank()) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "status is required");
        }
        String s = status.trim().toUpperCase();
        // Only these three values are accepted, case-insensitively after trimming; REVOKED cannot
        // be requested.
        if (!List.of("ALL", "ACTIVE", "EXPIRED").contains(s)) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "status must be one of ALL|ACTIVE|EXPIRED");
        }
        return s;
    }

    private Specification<PersonalAccessTokenEntity> buildListSpec(Long userId, String status, LocalDateTime nowUtc) {
        // Every status, ALL included, excludes revoked rows, so listings show only active and
        // expired tokens.
        return (root, query, cb) -> {
            Predicate byUser = cb.equal(root.get("userId"), userId);
            Predicate notRevoked = cb.isNull(root.get("revokedAt"));
            Predicate statusPredicate;
            if ("ACTIVE".equals(status)) {
                statusPredicate = cb.and(notRevoked, cb.greaterThanOrEqualTo(root.get("expiresAt"), nowUtc));
            } else if ("EXPIRED".equals(status)) {
                statusPredicate = cb.and(notRevoked, cb.lessThan(root.get("expiresAt"), nowUtc));
            } else {
                statusPredicate = notRevoked;
            }
            // count queries get no ordering; active tokens sort before expired ones
            if (query != null && !Long.class.equals(query.getResultType()) && !long.class.equals(query.getResultType())) {
                // Expired rows get weight 1 and the rest 0, so ascending order lists unexpired
                // tokens first, then newest createdAt, with id as tie-break.
                Expression<Integer> statusWeight = cb
                        .<Integer>selectCase()
                        .when(cb.lessThan(root.get("expiresAt"), nowUtc), 1)
                        .otherwise(0);
                query.orderBy(
                        cb.asc(statusWeight),
                        cb.desc(root.get("createdAt")),
                        cb.desc(root.get("id"))
                );
            }
            return cb.and(byUser, statusPredicate);
        };
    }

    private void validatePage(int page, int pageSize) {
        if (page < 1) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "page must be >= 1");
        }
        // Only these three page sizes are allowed, which also keeps query size bounded.
        if (!List.of(10, 20, 50).contains(pageSize)) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "pageSize must be one of 10|20|50");
        }
    }

    private void validateName(String name) {
        // Length is measured after trimming, so "  ci  " passes as 2 characters, while 65
        // characters or only spaces fail.
        if (name == null || name.trim().isEmpty() || name.trim().length() > 64) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "name must be 1..64 characters");
        }
    }

    private LocalDateTime validateFuture(Instant input, String msg) {
        // The input is compared to the current instant before truncation, so the stored value can
        // fall at most a second earlier.
        if (input == null || !input.isAfter(Instant.now())) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, msg);
        }
        // Drops sub-second precision, e.g. 12:00:00.750Z is stored as 12:00:00.
        return LocalDateTime.ofInstant(input, ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
    }

    private Long parseUserId(String userId) {
        try {
            // Null, blank or non-numeric ids all throw here and are turned into UNAUTHORIZED.
            return Long.parseLong(userId);
        } catch (Exception ex) {
            throw new ApiBusinessException(ErrorCode.UNAUTHORIZED, "invalid user");
        }
    }

    private static LocalDateTime nowUtc() {
        // Whole seconds keep stored timestamps comparable with expiries from validateFuture.
        return LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
    }

    private static String generateRawPat() {
        byte[] bytes = new byte[32];
        SECURE_RANDOM.nextBytes(bytes);
        // 32 random bytes encode to 43 URL-safe Base64 characters without padding, so the token is
        // 47 characters starting with "pat_".
        return "pat_" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String buildLookupPrefix(String rawPat) {
        // For a generated token the prefix is "pat_" plus 8 random characters; shorter input is
        // used whole rather than failing.
        int end = Math.min(rawPat.length(), 12);
        return rawPat.substring(0, end);
    }

    private static String maskPrefix(String lookupPrefix) {
        // The stored prefix plus "****" is what list and create show, so the full secret is never
        // displayed after creation.
        return lookupPrefix + "****";
    }

    private boolean matchesToken(String rawPat, PersonalAccessTokenEntity tokenEntity) {
        String hashAlgo = tokenEntity.getHashAlgo();
        if (HASH_ALGO_BCRYPT.equalsIgnoreCase(hashAlgo)) {
            return bCryptPasswordEncoder.matches(rawPat, tokenEntity.getTokenHash());
        }
        // A row with an unknown algorithm is logged and treated as not matching, so lookup moves
        // on to the next candidate.
        log.warn("[PAT] 不支持的哈希算法:{}", new Object[]{hashAlgo}, new LogTag("pat_id", String.valueOf(tokenEntity.getId())));
        return false;
    }

    private String hashTokenBcrypt(String rawPat) {
        return bCryptPasswordEncoder.encode(rawPat);
    }

    /**
     * Clamps to the range the bcrypt encoder accepts: 3 becomes 4, 40 becomes 31, 12 stays 12.
     */
    private static int normalizeBcryptStrength(int configuredStrength) {
        if (configuredStrength < 4) {
            return 4;
        }
        if (configuredStrength > 31) {
            return 31;
        }
        return configuredStrength;
    }

}
