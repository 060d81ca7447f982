/*
 * Builds, for each method name, the list of domain and API path pairs bound to it, by joining
 * mapping rows to URL config rows on config id. Both tables are loaded in full inside one
 * read-only transaction. Configs are indexed by id, mappings are grouped by method name, and each
 * matched config is cleaned before it is returned. A domain whose scheme is not http or https
 * becomes an empty string rather than failing the call, and a method left with no matched config
 * is dropped.
 */
package ai.jaltetro.admin.core.service.settings;

import ai.jaltetro.admin.core.dto.settings.UrlConfigDetail;
import ai.jaltetro.admin.core.dto.settings.UrlMethodConfig;
import ai.jaltetro.admin.core.entity.settings.SysUrlConfigEntity;
import ai.jaltetro.admin.core.entity.settings.SysUrlMappingEntity;
import ai.jaltetro.admin.core.repository.settings.SysUrlConfigRepository;
import ai.jaltetro.admin.core.repository.settings.SysUrlMappingRepository;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 系统URL配置服务。
 * <p>中文注释：负责将方法配置解析为URL配置列表，
 * 即domain+apiPath的组合，按方法名分组返回。</p>
 *
 * <p><strong>设计说明：</strong></p>
 * <ul>
 *   <li>对domain和api_path进行清洗与协议白名单校验，
 *       带有非http/https协议的domain被清空</li>
 * </ul>
 */
@Service
public class SysUrlConfigService {

    private static final LoggerUtil log = LoggerUtil.of(SysUrlConfigService.class);

    /** 允许的URL协议白名单 */
    private static final Set<String> ALLOWED_SCHEMES = Set.of("http", "https");

    private final SysUrlMappingRepository mappingRepository;
    private final SysUrlConfigRepository configRepository;

    public SysUrlConfigService(SysUrlMappingRepository mappingRepository,
                               SysUrlConfigRepository configRepository) {
        this.mappingRepository = mappingRepository;
        this.configRepository = configRepository;
    }

    /**
     * 解析所有方法配置的URL，返回按方法名分组的数据列表。
     * <p>中文注释：查询全部配置与绑定，按方法名分组构建返回结果。
     * 对domain和apiPath进行sanitize清洗，不合法的值置为空字符串；
     * 没有任何有效配置的方法不出现在结果中。</p>
     *
     * @return 方法名到URL配置列表的解析结果
     */
    @Transactional(readOnly = true)
    public List<UrlMethodConfig> resolveAllDocUrls() {
        // 查询全量URL配置，构建ID→配置映射
        Map<Long, SysUrlConfigEntity> configMap = configRepository.findAll().stream()
                .collect(Collectors.toMap(SysUrlConfigEntity::getId, c -> c));

        // 查询全量绑定，按方法名分组
        List<SysUrlMappingEntity> allMappings = mappingRepository.findAll();
        // groupingBy collects into a hash map, so the order of methods in the result is not fixed;
        // it also throws on a null method name, which fails the whole call.
        Map<String, List<SysUrlMappingEntity>> mappingsByMethodName = allMappings.stream()
                .collect(Collectors.groupingBy(SysUrlMappingEntity::getMethodName));

        List<UrlMethodConfig> result = new ArrayList<>();
        for (Map.Entry<String, List<SysUrlMappingEntity>> entry : mappingsByMethodName.entrySet()) {
            String methodName = entry.getKey();
            List<SysUrlMappingEntity> mappings = entry.getValue();

            List<UrlConfigDetail> configDetails = new ArrayList<>();
            for (SysUrlMappingEntity mapping : mappings) {
                // A mapping whose config id has no config row is skipped without logging.
                SysUrlConfigEntity config = configMap.get(mapping.getConfigId());
                if (config != null) {
                    // 对domain和apiPath进行sanitize清洗
                    configDetails.add(buildDetail(config));
                }
            }

            // Example: a method whose two mappings both point to missing configs produces no entry
            // at all.
            if (!configDetails.isEmpty()) {
                result.add(new UrlMethodConfig(methodName, configDetails));
            }
        }

        return result;
    }

    /**
     * 从URL配置实体构建UrlConfigDetail，对domain和apiPath进行sanitize清洗。
     * <p>中文注释：domain清洗后为空时记录警告日志（含配置ID），
     * apiPath为空时记录信息日志（含配置ID）。</p>
     *
     * @param config URL配置实体
     * @return 清洗后的UrlConfigDetail
     */
    private UrlConfigDetail buildDetail(SysUrlConfigEntity config) {
        // Both values are cleaned to a non-null string, so the detail never holds null; an empty
        // domain or path is kept and only logged.
        String domain = sanitizeUrl(config.getDomain());
        String apiPath = sanitizePath(config.getApiPath());

        // 中文注释：清洗结果为空时记录日志，不输出原始值
        if (domain.isEmpty()) {
            // Only the config id is logged here; when a bad scheme caused the empty domain,
            // sanitizeUrl has already logged the value.
            log.warn("URL配置域名清洗后为空，结果URL将为空白",
                    new LogTag("config_id", config.getId()));
        }
        if (apiPath.isEmpty()) {
            log.info("URL配置apiPath为空，URL将指向域名根目录",
                    new LogTag("config_id", config.getId()));
        }

        return new UrlConfigDetail(domain, apiPath);
    }

    /**
     * 对URL进行清洗：去除首尾空格，校验协议白名单。
     * <p>中文注释：带协议前缀（首个"/"、"?"、"#"之前出现":"，且其后不是端口号）时仅允许http/https，不合法URL记录警告并返回空白；
     * 不带协议前缀的值原样（去空格后）放行。</p>
     *
     * @param url 原始URL
     * @return 清洗后的URL，为空或协议不合法时返回空字符串
     */
    private String sanitizeUrl(String url) {
        // Null or whitespace-only input returns an empty string, which buildDetail then logs as an
        // empty domain.
        if (url == null || url.isBlank()) {
            return "";
        }
        // 中文注释：去除首尾空格
        String trimmed = url.trim();
        // 中文注释：提取协议部分进行白名单校验
        int schemeEnd = trimmed.indexOf(':');
        // Text before the first colon is the scheme candidate; with no colon it is empty and the
        // check below is skipped.
        String beforeColon = schemeEnd >= 0 ? trimmed.substring(0, schemeEnd) : "";
        // A ":" before any "/", "?" or "#" marks a scheme, which must be allow-listed (an empty one
        // is rejected), unless a port number follows it; values without one, for example
        // "example.com" or "example.com:8443", are kept as they are.
        if (schemeEnd >= 0 && beforeColon.chars().noneMatch(c -> c == '/' || c == '?' || c == '#')
                && !trimmed.substring(schemeEnd + 1).matches("\\d+([/?#].*)?")) {
            String scheme = beforeColon.toLowerCase();
            if (!ALLOWED_SCHEMES.contains(scheme)) {
                // 中文注释：不合法协议，记录警告
                log.warn("URL配置中存在不允许的协议，已清空: {}", trimmed);
                return "";
            }
        }
        // 中文注释：保留原始格式（不强制协议大小写转换），避免破坏合法URL
        return trimmed;
    }

    /**
     * 对API路径进行清洗：去除首尾空格。
     * <p>中文注释：路径不需要严格校验格式，仅去除空白。
     * 空路径视为合法（指向域名根目录）。</p>
     *
     * @param path 原始API路径
     * @return 清洗后的路径
     */
    private String sanitizePath(String path) {
        if (path == null || path.isBlank()) {
            return "";
        }
        // Only trimmed; there is no format check, so any text is returned as the path.
        return path.trim();
    }
}
