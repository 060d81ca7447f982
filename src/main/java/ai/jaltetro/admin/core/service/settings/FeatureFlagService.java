/*
 * Reads and writes feature flags stored as key/value rows and turns each stored value into one of
 * three states: open, partial or closed. Callers can list flags as DTOs, ask for one flag's state,
 * or ask whether a flag is hidden for a given user. The hidden answer combines the state with
 * whether that user id is in the allowlist repository. Stored values are parsed by
 * TriState.fromString, which also accepts legacy boolean words. Updates always write the numeric
 * form back, so an old row becomes numeric once it is edited.
 */
package ai.jaltetro.admin.core.service.settings;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.entity.settings.FeatureFlag;
import ai.jaltetro.admin.core.entity.settings.FeatureFlagEntity;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.repository.settings.DigidevAccessAllowlistRepository;
import ai.jaltetro.admin.core.repository.settings.FeatureFlagRepository;
import ai.jaltetro.admin.core.util.LoggerUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 功能标志服务。
 * 提供功能标志的读取、更新、三态获取与隐藏状态计算。
 * 中文注释：统一处理功能标志读取、更新与隐藏状态判定。
 */
@Service
public class FeatureFlagService {

    /**
     * Used only in getTriState, to warn when a stored value cannot be parsed.
     */
    private static final LoggerUtil log = LoggerUtil.of(FeatureFlagService.class);
    private final FeatureFlagRepository featureFlagRepository;
    private final DigidevAccessAllowlistRepository digidevAccessAllowlistRepository;

    public FeatureFlagService(
            FeatureFlagRepository featureFlagRepository,
            DigidevAccessAllowlistRepository digidevAccessAllowlistRepository) {
        this.featureFlagRepository = featureFlagRepository;
        this.digidevAccessAllowlistRepository = digidevAccessAllowlistRepository;
    }

    @Transactional(readOnly = true)
    public List<FeatureFlag> findAll() {
        List<FeatureFlag> flags = new ArrayList<>();
        // Rows come sorted by key, so the returned list keeps that order; rows with a null or
        // blank key are skipped rather than failing the call.
        for (FeatureFlagEntity entity : featureFlagRepository.findAllByOrderByFlagKeyAsc()) {
            if (entity.getFlagKey() == null || entity.getFlagKey().isBlank()) {
                continue;
            }
            flags.add(toDto(entity.getFlagKey(), entity));
        }
        return flags;
    }

    /**
     * 获取可对外暴露的功能标志隐藏态。
     * <p>中文注释：公开接口只返回 key -> 是否隐藏，不返回三态配置细节。</p>
     */
    @Transactional(readOnly = true)
    public Map<String, Boolean> getPublicFlagMap(Long userId) {
        // The allowlist lookup runs once per call, not once per flag, since the user is the same
        // for every row.
        boolean inAllowlist = isUserInAllowlist(userId);
        // LinkedHashMap keeps the repository's key order in the response.
        Map<String, Boolean> result = new LinkedHashMap<>();

        for (FeatureFlagEntity entity : featureFlagRepository.findAllByOrderByFlagKeyAsc()) {
            String key = entity.getFlagKey();
            if (key == null || key.isBlank()) {
                continue;
            }
            // An unparseable stored value is treated as OPEN here without logging, unlike
            // getTriState, which warns.
            TriState triState = TriState.fromString(entity.getFlagValue());
            if (triState == null) {
                triState = TriState.OPEN;
            }
            result.put(key, resolveHidden(triState, inAllowlist));
        }
        return result;
    }

    @Transactional(readOnly = true)
    public TriState getTriState(String flagKey) {
        String normalizedKey = normalizeFlagKey(flagKey);
        // A null or blank key gives CLOSED, which isFeatureHidden turns into hidden for every
        // user.
        if (normalizedKey == null) {
            return TriState.CLOSED;
        }
        String rawValue = featureFlagRepository.findByFlagKey(normalizedKey)
                .map(FeatureFlagEntity::getFlagValue)
                .orElse(null);
        // No stored row, or a row with a null value, means OPEN, so a flag that was never saved
        // stays visible.
        if (rawValue == null) {
            return TriState.OPEN;
        }
        TriState triState = TriState.fromString(rawValue);
        if (triState == null) {
            // The warning logs the caller's key as passed, before trimming.
            log.warn("功能标志值非三态格式，回退为OPEN key={}, raw={}", flagKey, rawValue);
            return TriState.OPEN;
        }
        return triState;
    }

    @Transactional(readOnly = true)
    public boolean isFeatureHidden(String flagKey, Long userId) {
        // Example: a PARTIAL flag with an allowlisted user id gives false (visible); the same flag
        // with a null user id gives true, because isUserInAllowlist returns false without a
        // lookup.
        TriState state = getTriState(flagKey);
        boolean inAllowlist = isUserInAllowlist(userId);
        return resolveHidden(state, inAllowlist);
    }

    /**
     * Upserts one flag: it trims the key, rejects a blank key with BAD_REQUEST, maps the integer
     * to a state, then loads the existing row or builds a new one and saves it.
     */
    @Transactional
    public FeatureFlag updateFlagTriState(String flagKey, int triStateValue, String description, String operatorUserId) {
        String normalizedKey = normalizeFlagKey(flagKey);
        validateFlagKey(normalizedKey);

        TriState triState;
        try {
            // The integer is used as an index into values(), which matches the codes only because
            // the constants are declared in the order 0, 1, 2; inputs such as 3 or -1 raise
            // ArrayIndexOutOfBoundsException and become BAD_REQUEST.
            triState = TriState.values()[triStateValue];
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST,
                    "Invalid tri-state value: " + triStateValue + ". Must be 0 (open), 1 (partial), or 2 (closed).");
        }

        // One timestamp is shared, so a newly created row gets equal created and updated times.
        LocalDateTime now = LocalDateTime.now();
        FeatureFlagEntity entity = featureFlagRepository.findByFlagKey(normalizedKey)
                .orElseGet(() -> {
                    FeatureFlagEntity newEntity = new FeatureFlagEntity();
                    newEntity.setFlagKey(normalizedKey);
                    newEntity.setCreatedBy(operatorUserId);
                    newEntity.setDateCreated(now);
                    return newEntity;
                });
        entity.setFlagValue(triState.toStorageValue());
        entity.setUpdatedBy(operatorUserId);
        entity.setDateUpdated(now);
        // The description is always overwritten: passing null or a blank string clears any stored
        // description.
        String normalizedDescription = normalizeDescription(description);
        entity.setDescription(normalizedDescription);

        FeatureFlagEntity saved = featureFlagRepository.save(entity);
        // The DTO uses the trimmed key and the saved entity's value, so the caller sees the
        // numeric state just written.
        return toDto(normalizedKey, saved);
    }

    /**
     * 判断功能Key是否允许更新。
     * <p>中文注释：允许更新的条件：Key已存在于功能标志表中。</p>
     */
    public boolean isAllowedKey(String flagKey) {
        // A blank key is never allowed; any other key must already exist, so this check does not
        // permit creating new flags.
        String normalized = normalizeFlagKey(flagKey);
        if (normalized == null) {
            return false;
        }
        return featureFlagRepository.existsByFlagKey(normalized);
    }

    private boolean resolveHidden(TriState triState, boolean inAllowlist) {
        // The switch covers every constant: OPEN is never hidden, CLOSED is always hidden, and
        // PARTIAL is hidden unless the user is allowlisted.
        return switch (triState) {
            case OPEN -> false;
            case PARTIAL -> !inAllowlist;
            case CLOSED -> true;
        };
    }

    private boolean isUserInAllowlist(Long userId) {
        // A null user id counts as not allowlisted, and no repository query is made.
        if (userId == null) {
            return false;
        }
        return digidevAccessAllowlistRepository.existsByUserId(userId);
    }

    private void validateFlagKey(String normalizedKey) {
        if (normalizedKey != null && !normalizedKey.isBlank()) {
            return;
        }
        throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Feature flag key is required");
    }

    private FeatureFlag toDto(String flagKey, FeatureFlagEntity entity) {
        FeatureFlag dto = new FeatureFlag();
        dto.setFlagKey(flagKey);
        // A missing or unparseable value is reported as OPEN (0), matching the read paths above.
        TriState triState = entity == null ? null : TriState.fromString(entity.getFlagValue());
        dto.setFlagValue(triState == null ? TriState.OPEN.getValue() : triState.getValue());
        // Blank descriptions are normalized to null, so callers see a single empty form.
        if (entity == null || entity.getDescription() == null || entity.getDescription().isBlank()) {
            dto.setDescription(null);
        } else {
            dto.setDescription(entity.getDescription());
        }
        return dto;
    }

    private static String normalizeDescription(String description) {
        if (description == null) {
            return null;
        }
        String trimmed = description.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Returns the trimmed key, or null when nothing remains; every key lookup goes through this,
     * so " beta " and "beta" address the same row.
     */
    private static String normalizeFlagKey(String flagKey) {
        if (flagKey == null) {
            return null;
        }
        String trimmed = flagKey.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * 功能标志三态。
     * <p>中文注释：OPEN=公开，PARTIAL=Allowlist可见，CLOSED=全员隐藏。</p>
     */
    public enum TriState {
        OPEN(0),
        PARTIAL(1),
        CLOSED(2);

        /**
         * The numeric code stored in the database and exposed in DTOs; it equals the constant's
         * ordinal.
         */
        private final int value;

        TriState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * 从字符串还原三态值。
         * <p>中文注释：兼容新三态值与旧布尔值（true->CLOSED, false->OPEN）。</p>
         */
        public static TriState fromString(String raw) {
            // Null stays null, so each caller picks its own fallback.
            if (raw == null) {
                return null;
            }
            String trimmed = raw.trim();
            // Digits are matched after trimming, so " 1 " gives PARTIAL. Anything else falls
            // through to the case-insensitive legacy words: "TRUE" gives CLOSED, "off" gives OPEN,
            // and any other text returns null.
            return switch (trimmed) {
                case "0" -> OPEN;
                case "1" -> PARTIAL;
                case "2" -> CLOSED;
                default -> switch (trimmed.toLowerCase(Locale.ROOT)) {
                    // 中文注释：兼容旧布尔值。
                    case "true", "yes", "on" -> CLOSED;
                    case "false", "no", "off" -> OPEN;
                    default -> null;
                };
            };
        }

        /**
         * 转成持久化字符串。
         * <p>中文注释：统一保存数字字符串。</p>
         */
        public String toStorageValue() {
            // Writes the numeric code as text; for example, PARTIAL becomes "1".
            return String.valueOf(value);
        }
    }

}
