/*
 * Loads a JSON array of settings from a configured resource at startup into an in-memory list plus
 * two lookup maps, one keyed by id and one by uname. The list-based finders (findAll, findById,
 * findByUname, findByLevel, findByUserId, getByLevel) read only that cache. The server, collection
 * and project finders and all the writes go through the repository and turn entities into DTOs via
 * toDto. Collection creation and the collection/project update and delete also patch the cache,
 * copying allSettings into a new list before changing it. Server-level updates are gated by
 * operator scope, and values of the "auth-register-switch" setting are reduced to a single
 * registerEnabled boolean by a lenient search over nested maps.
 */
package ai.jaltetro.admin.core.service.settings;

import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.entity.settings.ConfigSetting;
import ai.jaltetro.admin.core.entity.settings.ConfigSettingEntity;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.repository.settings.ConfigSettingRepository;
import ai.jaltetro.admin.core.service.auth.AuthorizationFacade;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * 配置设置服务
 * <p>
 * 功能：
 * <ul>
 *   <li>服务启动时从配置文件加载所有配置设置</li>
 *   <li>提供根据 id 和 uname 的查询缓存功能</li>
 * </ul>
 */
@Service
public class ConfigSettingService {

    private static final LoggerUtil log = LoggerUtil.of(ConfigSettingService.class);

    /**
     * Scope values: normalizeOperatorScope turns anything other than the exact whitelist string
     * into all-admin, so these two are the only scopes the rest of the class compares against.
     */
    public static final String OPERATOR_SCOPE_ALL_ADMIN = "all-admin";
    public static final String OPERATOR_SCOPE_WHITELIST_ADMIN = "whitelist-admin";

    /**
     * Spring resolves the configured path into a Resource, which is read once in
     * loadConfigSettings.
     */
    @Value("${app.data.config-settings-path}")
    private Resource configSettingsResource;

    /**
     * Index keyed by the string form of the id; if two entries share an id, the later one wins
     * here, while allSettings keeps both.
     */
    private final Map<String, ConfigSetting> settingById = new ConcurrentHashMap<>();
    /**
     * Holds only settings with a non-null uname, because ConcurrentHashMap rejects null keys.
     */
    private final Map<String, ConfigSetting> settingByUname = new ConcurrentHashMap<>();
    /**
     * Not final because every write assigns a whole new list, so a list already returned by
     * findAll is not changed by later creates, updates or deletes.
     */
    private List<ConfigSetting> allSettings = new ArrayList<>();

    private final ConfigSettingRepository configSettingRepository;
    private final AuthorizationFacade authorizationFacade;

    public ConfigSettingService(
            ConfigSettingRepository configSettingRepository,
            AuthorizationFacade authorizationFacade) {
        this.configSettingRepository = configSettingRepository;
        this.authorizationFacade = authorizationFacade;
    }

    /**
     * 服务启动时加载配置设置
     */
    @PostConstruct
    public void init() throws IOException {
        // An IOException thrown here fails bean creation, so the service never starts with an
        // empty cache after a failed read.
        loadConfigSettings();
    }

    /**
     * 从 JSON 文件加载配置设置
     */
    private void loadConfigSettings() throws IOException {
        try (InputStream is = configSettingsResource.getInputStream()) {
            ObjectMapper mapper = new ObjectMapper();
            // The TypeReference keeps the generic element type, so the file must hold a JSON array
            // of setting objects.
            allSettings = mapper.readValue(is, new TypeReference<List<ConfigSetting>>() {});

            // 建立索引
            for (ConfigSetting setting : allSettings) {
                // Scopes are normalized before indexing, e.g. a missing scope or "Whitelist-Admin"
                // (the comparison is case-sensitive) becomes all-admin, so filters later compare
                // against exact constants.
                setting.setOperatorScope(normalizeOperatorScope(setting.getOperatorScope()));
                // Every entry needs an id: a null key makes ConcurrentHashMap throw
                // NullPointerException, which the IOException handler below does not catch.
                settingById.put(setting.getId(), setting);
                if (setting.getUname() != null) {
                    settingByUname.put(setting.getUname(), setting);
                }
            }

            log.info("从{}加载{}条配置设置成功",
                    new Object[]{configSettingsResource.getFilename(), allSettings.size()});

        } catch (IOException e) {
            log.error("从{}加载配置设置失败", new Object[]{configSettingsResource.getFilename()}, e);
            // Rethrown as an IOException that carries the cause, so init and bean creation fail
            // with the original message.
            throw new IOException("Failed to load config settings: " + e.getMessage(), e);
        }
    }

    /**
     * 获取所有配置设置
     *
     * @return 配置设置列表
     */
    public List<ConfigSetting> findAll() {
        return allSettings;
    }

    /**
     * 根据 id 查询配置设置
     *
     * @param id 配置设置 id
     * @return Optional<ConfigSetting>
     */
    public Optional<ConfigSetting> findById(String id) {
        // The id must not be null, since ConcurrentHashMap.get rejects null keys; an unknown id
        // gives an empty Optional.
        return Optional.ofNullable(settingById.get(id));
    }

    /**
     * 根据 uname 查询配置设置
     *
     * @param uname 配置设置唯一名称
     * @return Optional<ConfigSetting>
     */
    public Optional<ConfigSetting> findByUname(String uname) {
        return Optional.ofNullable(settingByUname.get(uname));
    }

    /**
     * 根据级别查询配置设置
     *
     * @param level 级别：server, collection, project
     * @return 配置设置列表
     */
    public List<ConfigSetting> findByLevel(String level) {
        // Reads the cache, not the database; level must be non-null because equals is called on
        // it.
        return allSettings.stream()
                .filter(s -> level.equals(s.getLevel()))
                .toList();
    }

    /**
     * Unlike findByLevel("server"), this reads the database rows, so the results include changes
     * saved after startup.
     */
    public List<ConfigSetting> findServerSettingsFromDatabase() {
        return configSettingRepository.findByLevel("server")
                .stream()
                .map(this::toDto)
                .toList();
    }

    public List<ConfigSetting> findServerSettingsForOperator(String userId) {
        // The database list is filtered so that whitelist-admin settings appear only for operators
        // who may manage that scope.
        return filterServerSettingsForOperator(findServerSettingsFromDatabase(), userId);
    }

    public Optional<ConfigSetting> findServerSettingById(String id) {
        // An id that is blank or not numeric yields an empty result instead of an exception.
        Long settingId = parseSettingId(id);
        if (settingId == null) {
            return Optional.empty();
        }
        return configSettingRepository.findById(settingId)
                .map(this::toDto);
    }

    public List<ConfigSetting> findByCollectionId(String collectionId) {
        // The setting-id parser is reused here for the collection id; a non-numeric value returns
        // an empty list.
        Long id = parseSettingId(collectionId);
        if (id == null) {
            return List.of();
        }
        return configSettingRepository.findByCollectionIdAndLevel(id, "collection")
                .stream()
                .map(this::toDto)
                .toList();
    }

    public List<ConfigSetting> findByProjectId(String projectId) {
        Long id = parseSettingId(projectId);
        if (id == null) {
            return List.of();
        }
        return configSettingRepository.findByProjectIdAndLevel(id, "project")
                .stream()
                .map(this::toDto)
                .toList();
    }

    /**
     * 根据用户 id 查询配置设置
     *
     * @param userId 用户 id
     * @return 配置设置列表
     */
    public List<ConfigSetting> findByUserId(String userId) {
        // Reads the cache only; userId must not be null, since equals is called on it.
        return allSettings.stream()
                .filter(s -> userId.equals(s.getUserId()))
                .toList();
    }

    /**
     * 根据级别和ID获取配置设置
     *
     * @param level 级别：collection, project, server
     * @param id 集合ID或项目ID（server级别不需要）
     * @return 配置设置，如果不存在则返回null
     */
    public ConfigSetting getByLevel(String level, Long id) {
        // Matches ids as strings, so id 42 matches projectId "42" but not "042". A null id never
        // matches a project or collection, "server" ignores id and takes the first server entry in
        // list order, and any other level returns null.
        if (level == null) {
            return null;
        }

        if ("project".equals(level)) {
            return allSettings.stream()
                    .filter(s -> "project".equals(s.getLevel())
                            && id != null && s.getProjectId() != null && s.getProjectId().equals(String.valueOf(id)))
                    .findFirst()
                    .orElse(null);
        } else if ("collection".equals(level)) {
            return allSettings.stream()
                    .filter(s -> "collection".equals(s.getLevel())
                            && id != null && s.getCollectionId() != null && s.getCollectionId().equals(String.valueOf(id)))
                    .findFirst()
                    .orElse(null);
        } else if ("server".equals(level)) {
            return allSettings.stream()
                    .filter(s -> "server".equals(s.getLevel()))
                    .findFirst()
                    .orElse(null);
        }

        return null;
    }

    /**
     * 创建集合级别的配置设置
     *
     * @param collectionId 集合ID
     * @param collectionUid 集合UID（用于生成uname）
     * @param value 配置值
     */
    public void createCollectionSettings(Long collectionId, String collectionUid, Map<String, Object> value) {
        if (collectionId == null) {
            return;
        }

        if (value == null || value.isEmpty()) {
            return; // 允许空值，但不创建记录
        }

        // The uid takes priority in the uname, e.g. uid "abc" gives "collection-abc-settings",
        // while a null uid with id 7 gives "collection-7-settings".
        String uname = "collection-" + (collectionUid != null ? collectionUid : String.valueOf(collectionId)) + "-settings";

        ConfigSettingEntity entity = new ConfigSettingEntity();
        entity.setGuid(UUID.randomUUID().toString());
        entity.setName("Collection Settings");
        entity.setUname(uname);
        entity.setLevel("collection");
        entity.setCollectionId(collectionId);
        entity.setProjectId(null);
        entity.setUserId(null);
        // New collection settings are always open to every admin.
        entity.setOperatorScope(OPERATOR_SCOPE_ALL_ADMIN);
        entity.setValue(value);

        // The entity returned by save is used from here on, so the cached DTO carries the id held
        // by that returned entity.
        ConfigSettingEntity saved = configSettingRepository.save(entity);
        log.info("创建集合配置设置成功, uname={}", new Object[]{uname},
                new LogTag("id", saved.getId()), new LogTag("collection_id", collectionId));

        ConfigSetting dto = toDto(saved);
        // Copied before adding so that lists handed out earlier by findAll stay unchanged.
        allSettings = new ArrayList<>(allSettings);
        allSettings.add(dto);
        settingById.put(dto.getId(), dto);
        if (dto.getUname() != null) {
            settingByUname.put(dto.getUname(), dto);
        }
    }

    /**
     * 更新 collection/project 级别配置设置。
     *
     * @param id 配置设置 id
     * @param name 配置名称
     * @param value 配置值（完整覆盖）
     */
    public ConfigSetting updateCollectionOrProjectSetting(String id, String name, Map<String, Object> value) {
        // Checks run in this order: id format, non-null value, non-blank name, then existence and
        // level; the first failure decides the error.
        Long settingId = parseSettingId(id);
        if (settingId == null) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Setting id is invalid");
        }
        if (value == null) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Setting value must not be null");
        }
        // The name is trimmed before saving, e.g. "  Foo " is stored as "Foo", and a blank or null
        // name is rejected.
        String normalizedName = name == null ? "" : name.trim();
        if (normalizedName.isEmpty()) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Setting name is required");
        }

        ConfigSettingEntity entity = configSettingRepository.findById(settingId)
            .orElseThrow(() -> new ApiBusinessException(ErrorCode.NOT_FOUND, "Setting not found"));
        // Server-level rows must go through updateServerSetting, which adds the operator scope
        // check.
        if (!"collection".equals(entity.getLevel()) && !"project".equals(entity.getLevel())) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Only collection or project level settings can be updated here");
        }

        entity.setName(normalizedName);
        // The value replaces the stored one completely and is copied, so later changes to the
        // caller's map do not reach the entity.
        entity.setValue(value != null ? new HashMap<>(value) : new HashMap<>());
        // The database is updated, and any cached copy used by findById and getByLevel is
        // replaced.
        ConfigSettingEntity saved = configSettingRepository.save(entity);
        ConfigSetting dto = toDto(saved);
        // Only acts when this id was already cached; otherwise the database changes and the cache
        // stays as it is.
        replaceCachedSetting(dto.getId(), dto);
        return dto;
    }

    public void deleteSettingById(String id) {
        Long settingId = parseSettingId(id);
        if (settingId == null) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Setting id is invalid");
        }

        ConfigSettingEntity entity = configSettingRepository.findById(settingId)
            .orElseThrow(() -> new ApiBusinessException(ErrorCode.NOT_FOUND, "Setting not found"));
        // Server rows are refused here, so only collection and project level settings reach the
        // delete below.
        if ("server".equals(entity.getLevel())) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Server-level settings cannot be deleted here");
        }

        // The database row is removed together with any cached copy in settingById or allSettings.
        configSettingRepository.deleteById(settingId);
        // Passing null as the replacement removes the entry from all three cache structures.
        replaceCachedSetting(String.valueOf(settingId), null);
    }

    /**
     * Swaps or drops one cached setting. The list entry is matched by identity, so the replacement
     * takes the old position and other entries are kept. The two-argument remove calls drop a map
     * entry only while it still points at the old object, so another setting that has since taken
     * the same uname is left alone. If the replacement's uname differs, the old uname is unmapped
     * and the new one added.
     */
    private void replaceCachedSetting(String id, ConfigSetting replacement) {
        ConfigSetting cached = id != null ? settingById.get(id) : null;
        if (cached == null) {
            return;
        }
        List<ConfigSetting> updated = new ArrayList<>();
        for (ConfigSetting s : allSettings) {
            if (s != cached) {
                updated.add(s);
            } else if (replacement != null) {
                updated.add(replacement);
            }
        }
        allSettings = updated;
        if (cached.getUname() != null) {
            settingByUname.remove(cached.getUname(), cached);
        }
        if (replacement == null) {
            settingById.remove(id, cached);
            return;
        }
        settingById.put(id, replacement);
        if (replacement.getUname() != null) {
            settingByUname.put(replacement.getUname(), replacement);
        }
    }

    /**
     * Validates the input the same way as the collection/project update, then requires level
     * "server" and checks the scope stored on the row, not one supplied by the caller, before
     * saving.
     */
    public ConfigSetting updateServerSetting(String id, String name, Map<String, Object> value, String operatorUserId) {
        Long settingId = parseSettingId(id);
        if (settingId == null) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Setting id is invalid");
        }
        if (value == null) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Setting value must not be null");
        }
        String normalizedName = name == null ? "" : name.trim();
        if (normalizedName.isEmpty()) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Setting name is required");
        }

        ConfigSettingEntity entity = configSettingRepository.findById(settingId)
                .orElseThrow(() -> new ApiBusinessException(ErrorCode.NOT_FOUND, "Setting not found"));
        if (!"server".equals(entity.getLevel())) {
            throw new ApiBusinessException(ErrorCode.BAD_REQUEST, "Only server-level settings can be updated here");
        }
        if (!canManageScope(entity.getOperatorScope(), operatorUserId)) {
            throw new ApiBusinessException(ErrorCode.FORBIDDEN, "Setting scope is not editable by current operator");
        }

        entity.setName(normalizedName);
        // The value is normalized against the stored uname, so for "auth-register-switch" only
        // registerEnabled is saved.
        entity.setValue(normalizeServerSettingValue(
                entity.getUname(),
                value
        ));
        ConfigSettingEntity saved = configSettingRepository.save(entity);
        return toDto(saved);
    }

    /**
     * A null or unrecognized scope counts as all-admin and is open to any caller. Whitelist scope
     * needs a user id that parses as a long and that AuthorizationFacade confirms as a protected
     * whitelist user.
     */
    public boolean canManageScope(String rawScope, String userId) {
        String scope = normalizeOperatorScope(rawScope);
        if (OPERATOR_SCOPE_ALL_ADMIN.equals(scope)) {
            return true;
        }
        Long operatorId = parseOperatorId(userId);
        return operatorId != null && authorizationFacade.isProtectedWhitelistUser(operatorId);
    }

    public List<ConfigSetting> filterServerSettingsForOperator(List<ConfigSetting> settings, String userId) {
        // Permission is computed once per call, and all-admin settings are always kept, in their
        // original order.
        boolean canManageWhitelistScope = canManageScope(OPERATOR_SCOPE_WHITELIST_ADMIN, userId);
        return settings.stream()
                .filter(setting -> {
                    String scope = normalizeOperatorScope(setting.getOperatorScope());
                    if (OPERATOR_SCOPE_WHITELIST_ADMIN.equals(scope)) {
                        return canManageWhitelistScope;
                    }
                    return true;
                })
                .toList();
    }

    /**
     * Numeric ids become strings, and nulls stay null. Scope and value are normalized, so an
     * auth-register-switch row read from the database exposes only registerEnabled.
     */
    private ConfigSetting toDto(ConfigSettingEntity e) {
        ConfigSetting dto = new ConfigSetting();
        dto.setId(e.getId() != null ? String.valueOf(e.getId()) : null);
        dto.setGuid(e.getGuid());
        dto.setName(e.getName());
        dto.setUname(e.getUname());
        dto.setLevel(e.getLevel());
        dto.setCollectionId(e.getCollectionId() != null ? String.valueOf(e.getCollectionId()) : null);
        dto.setProjectId(e.getProjectId() != null ? String.valueOf(e.getProjectId()) : null);
        dto.setUserId(e.getUserId() != null ? String.valueOf(e.getUserId()) : null);
        dto.setOperatorScope(normalizeOperatorScope(e.getOperatorScope()));
        dto.setValue(normalizeServerSettingValue(e.getUname(), e.getValue()));
        return dto;
    }

    public static Map<String, Object> normalizeServerSettingValue(String uname, Map<String, Object> rawValue) {
        if ("auth-register-switch".equals(uname)) {
            return normalizeRegistrationPolicyValue(rawValue);
        }
        // Other settings get a shallow copy, and a null value becomes an empty map.
        return rawValue != null ? new HashMap<>(rawValue) : Collections.emptyMap();
    }

    public static Map<String, Object> normalizeRegistrationPolicyValue(Map<String, Object> rawValue) {
        Map<String, Object> normalized = new LinkedHashMap<>();
        normalized.put("registerEnabled", resolveRegistrationEnabled(rawValue));
        return normalized;
    }

    /**
     * Falls back to true when nothing recognizable is found, e.g. a null map or
     * {"registerEnabled": "maybe"}; a directly keyed value that is not boolean-like still ends the
     * search.
     */
    public static boolean resolveRegistrationEnabled(Map<String, Object> rawValue) {
        Object direct = extractRegisterEnabled(rawValue, 0);
        Boolean parsed = coerceBooleanLike(direct);
        return parsed != null ? parsed : true;
    }

    /**
     * Search order: a direct registerEnabled/registrationEnabled key; then the
     * register/registration/registrationPolicy/policy containers, searched by extractEnabledValue;
     * then any nested value that coerces to a boolean; finally the only value of a one-entry map.
     * Non-map values are returned as they are, and nesting deeper than depth 4 returns null. For
     * {"policy": {"register_enabled": "true"}}, the first pass finds no direct key, the second
     * enters "policy" and returns "true".
     */
    private static Object extractRegisterEnabled(Object candidate, int depth) {
        if (candidate == null || depth > 4) {
            return null;
        }
        if (candidate instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String key = normalizeKey(entry.getKey());
                // Keys are compared after normalizeKey, so "register_enabled" and
                // "Registration-Enabled" both match here.
                if ("registerenabled".equals(key) || "registrationenabled".equals(key)) {
                    return entry.getValue();
                }
            }

            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String key = normalizeKey(entry.getKey());
                if ("register".equals(key)
                        || "registration".equals(key)
                        || "registrationpolicy".equals(key)
                        || "policy".equals(key)) {
                    Object nested = extractEnabledValue(entry.getValue(), depth + 1);
                    if (nested != null) {
                        return nested;
                    }
                }
            }

            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object nested = extractRegisterEnabled(entry.getValue(), depth + 1);
                if (coerceBooleanLike(nested) != null) {
                    return nested;
                }
            }

            if (map.size() == 1) {
                return map.values().iterator().next();
            }
            return null;
        }
        return candidate;
    }

    /**
     * Works like extractRegisterEnabled inside a container, but a plain "enabled" key also
     * matches; if no key matches, nested maps are searched and only a boolean-like value is
     * returned. The depth counter is shared with the caller.
     */
    private static Object extractEnabledValue(Object candidate, int depth) {
        if (candidate == null || depth > 4) {
            return null;
        }
        if (candidate instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String key = normalizeKey(entry.getKey());
                if ("enabled".equals(key) || "registerenabled".equals(key) || "registrationenabled".equals(key)) {
                    return entry.getValue();
                }
            }
            for (Object value : map.values()) {
                Object nested = extractEnabledValue(value, depth + 1);
                if (coerceBooleanLike(nested) != null) {
                    return nested;
                }
            }
            return null;
        }
        return candidate;
    }

    private static Boolean coerceBooleanLike(Object raw) {
        if (raw instanceof Boolean booleanValue) {
            return booleanValue;
        }
        if (raw instanceof Number numberValue) {
            // Numbers are truncated to int first, so 0.5 becomes false and 2 becomes true.
            return numberValue.intValue() != 0;
        }
        if (raw instanceof String stringValue) {
            // Strings are trimmed and lowercased, so " YES " gives true and "Off" gives false;
            // other words and all other types give null.
            String normalized = stringValue.trim().toLowerCase();
            if (normalized.isEmpty()) {
                return null;
            }
            if ("true".equals(normalized) || "1".equals(normalized) || "yes".equals(normalized)
                    || "on".equals(normalized) || "enabled".equals(normalized)) {
                return true;
            }
            if ("false".equals(normalized) || "0".equals(normalized) || "no".equals(normalized)
                    || "off".equals(normalized) || "disabled".equals(normalized)) {
                return false;
            }
        }
        return null;
    }

    private static String normalizeKey(Object rawKey) {
        if (rawKey == null) {
            return "";
        }
        // Removes everything except ASCII letters and digits and lowercases, e.g.
        // "register_enabled" becomes "registerenabled"; a null key becomes "", which matches no
        // known key.
        return rawKey.toString().replaceAll("[^A-Za-z0-9]", "").toLowerCase();
    }

    public static String normalizeOperatorScope(String rawScope) {
        // The match is exact and case-sensitive.
        if (OPERATOR_SCOPE_WHITELIST_ADMIN.equals(rawScope)) {
            return OPERATOR_SCOPE_WHITELIST_ADMIN;
        }
        return OPERATOR_SCOPE_ALL_ADMIN;
    }

    private Long parseOperatorId(String userId) {
        if (userId == null || userId.isBlank()) {
            return null;
        }
        try {
            // The value is trimmed first, so " 12 " parses to 12, while "abc" or an overflowing
            // number returns null.
            return Long.parseLong(userId.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shared by setting, collection and project ids; null means the caller answers with an empty
     * result or BAD_REQUEST.
     */
    private Long parseSettingId(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        try {
            return Long.parseLong(id.trim());
        } catch (Exception e) {
            return null;
        }
    }
}
