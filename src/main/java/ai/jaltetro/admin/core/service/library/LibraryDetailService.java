/*
 * Builds the detail view for one registry asset of type toolset, spec or skill. getDetail checks
 * the type, loads the entity by guid and type from the repository, and copies its fields into a
 * new ResourceDetailResponse. It then fills the commands, the install command and the agent
 * prompt, and sets both relationship lists to empty. Each step after the load writes into the same
 * response object, so buildResponse must run before the later helpers. An invalid type or a
 * missing row surfaces as IllegalArgumentException.
 */
package ai.jaltetro.admin.core.service.library;

import ai.jaltetro.admin.core.dto.library.ResourceDetailResponse;
import ai.jaltetro.admin.core.entity.asset.AssetRegistryInfoEntity;
import ai.jaltetro.admin.core.repository.asset.AssetRegistryInfoRepository;
import ai.jaltetro.admin.core.service.asset.AssetRegistryInfoService;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 资源详情服务
 * 用于获取资源详情，支持 toolset/spec/skill 三种类型
 */
@Service
public class LibraryDetailService {

    private static final Logger log = LoggerFactory.getLogger(LibraryDetailService.class);

    @Autowired
    private AssetRegistryInfoRepository repository;

    @Autowired
    private AssetRegistryInfoService assetRegistryInfoService;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * 获取资源详情
     * @param type 资源类型 (toolset/spec/skill)
     * @param guid 资源GUID
     * @return 资源详情响应
     */
    public ResourceDetailResponse getDetail(String type, String guid) {
        // 1. 验证 type 参数
        validateType(type);

        // 2. 查询资源，如果不存在抛出 IllegalArgumentException
        AssetRegistryInfoEntity entity = repository.findByGuidAndConfigType(guid, type)
                .orElseThrow(() -> new IllegalArgumentException("Resource not found: guid=" + guid + ", type=" + type));

        // 3. 转换为响应 DTO
        ResourceDetailResponse response = buildResponse(entity);

        // 4. 解析 metadata
        parseMetadata(entity, response);

        // 5. 生成 cliInstallCommand 和 agentInstallPrompt
        generateInstallCommands(entity, response);

        // 6. 归属关系信息暂为空
        response.setVersions(Collections.emptyList());
        // Both lists are empty immutable lists rather than null, so callers can iterate them
        // without a null check but cannot add to them.
        response.setReferencedWorkspaces(Collections.emptyList());

        return response;
    }

    private void validateType(String type) {
        // The check lower-cases the input, so "Skill" or "SPEC" pass here, while a null type
        // throws NullPointerException from toLowerCase before any lookup.
        if (!Arrays.asList("toolset", "spec", "skill").contains(type.toLowerCase())) {
            throw new IllegalArgumentException("Invalid type: " + type + ". Must be one of: toolset, spec, skill");
        }
    }

    /**
     * Creates a fresh response and copies the entity's basic columns one to one; readmeMdContent
     * is the only field that maps to a differently named property.
     */
    private ResourceDetailResponse buildResponse(AssetRegistryInfoEntity entity) {
        ResourceDetailResponse response = new ResourceDetailResponse();

        // 从实体复制基本字段
        response.setId(entity.getId());
        response.setGuid(entity.getGuid());
        response.setRegistryId(entity.getRegistryId());
        response.setName(entity.getName());
        response.setDescription(entity.getDescription());
        response.setVersion(entity.getVersion());
        response.setConfigType(entity.getConfigType());
        response.setRegistryLevel(entity.getRegistryLevel());
        response.setAffiliatedOrganization(entity.getAffiliatedOrganization());
        response.setAffiliatedProject(entity.getAffiliatedProject());
        response.setScenario(entity.getScenario());
        response.setIsShare(entity.getIsShare());
        response.setEntryPoint(entity.getEntryPoint());
        response.setDownloadUrl(entity.getDownloadUrl());
        response.setDateCreated(entity.getDateCreated());
        response.setDateUpdated(entity.getDateUpdated());
        response.setCreatedBy(entity.getCreatedBy());
        response.setUpdatedBy(entity.getUpdatedBy());
        response.setReadmeContent(entity.getReadmeMdContent());

        response.setCreatedByRole(null); // 暂不提供
        response.setDownloadCount(0L); // downloadCount 固定为 0

        return response;
    }

    private void parseMetadata(AssetRegistryInfoEntity entity, ResourceDetailResponse response) {
        // 暂不解析 metadata，commands 保持为空
        response.setCommands(null);
    }

    /**
     * Derives both install strings from the entity's stored configType and registryId. For
     * configType "skill" and registryId "r1" the command is "asdm skill install r1", and the
     * prompt embeds that command. An unrecognised configType yields an empty command, which the
     * prompt still embeds, and a null configType throws NullPointerException.
     */
    private void generateInstallCommands(AssetRegistryInfoEntity entity, ResourceDetailResponse response) {
        String registryId = entity.getRegistryId();
        String configType = entity.getConfigType();
        
        // 生成 cliInstallCommand
        String cliCommand = switch (configType.toLowerCase()) {
            case "toolset" -> "asdm toolset install " + registryId;
            case "spec" -> "asdm spec install " + registryId;
            case "skill" -> "asdm skill install " + registryId;
            default -> "";
        };
        response.setCliInstallCommand(cliCommand);
        
        // 生成 agentInstallPrompt
        String prompt = "使用 ASDM CLI 运行指令 " + cliCommand + " 完成安装，并根据安装目录中的INSTALL.md 完成资源初始化";
        response.setAgentInstallPrompt(prompt);
    }
}
