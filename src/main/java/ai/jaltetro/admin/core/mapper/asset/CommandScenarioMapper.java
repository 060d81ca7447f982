/*
 * Converts command scenario records between entity and DTO in both directions and builds bare
 * entities from four values, all through static methods with no shared state. toDTO and toEntity
 * copy the same ten fields, including id and audit fields, so a round trip keeps them.
 */
package ai.jaltetro.admin.core.mapper.asset;

import ai.jaltetro.admin.core.dto.asset.CommandScenarioDTO;
import ai.jaltetro.admin.core.entity.asset.CommandScenarioEntity;

/**
 * 命令场景映射器
 */
public final class CommandScenarioMapper {

    private CommandScenarioMapper() {
    }

    /**
     * Entity -> DTO
     */
    public static CommandScenarioDTO toDTO(CommandScenarioEntity entity) {
        if (entity == null) {
            return null;
        }
        CommandScenarioDTO dto = new CommandScenarioDTO();
        dto.setId(entity.getId());
        dto.setConfigType(entity.getConfigType());
        dto.setRegistryId(entity.getRegistryId());
        dto.setCommand(entity.getCommand());
        dto.setScenario(entity.getScenario());
        dto.setMdContent(entity.getMdContent());
        dto.setDateCreated(entity.getDateCreated());
        dto.setDateUpdated(entity.getDateUpdated());
        dto.setCreatedBy(entity.getCreatedBy());
        dto.setUpdatedBy(entity.getUpdatedBy());
        return dto;
    }

    /**
     * DTO -> Entity
     */
    public static CommandScenarioEntity toEntity(CommandScenarioDTO dto) {
        if (dto == null) {
            return null;
        }
        CommandScenarioEntity entity = new CommandScenarioEntity();
        // Unlike createEntity, this copies id and audit fields straight from the DTO, so whatever
        // the DTO carries for them, null included, ends up on the entity.
        entity.setId(dto.getId());
        entity.setConfigType(dto.getConfigType());
        entity.setRegistryId(dto.getRegistryId());
        entity.setCommand(dto.getCommand());
        entity.setScenario(dto.getScenario());
        entity.setMdContent(dto.getMdContent());
        entity.setDateCreated(dto.getDateCreated());
        entity.setDateUpdated(dto.getDateUpdated());
        entity.setCreatedBy(dto.getCreatedBy());
        entity.setUpdatedBy(dto.getUpdatedBy());
        return entity;
    }

    /**
     * 创建命令场景实体
     */
    public static CommandScenarioEntity createEntity(String configType, Long registryId, String command, String scenario) {
        // Sets only the four arguments, and none of them is checked for null; id, mdContent and
        // the audit fields are not set here.
        CommandScenarioEntity entity = new CommandScenarioEntity();
        entity.setConfigType(configType);
        entity.setRegistryId(registryId);
        entity.setCommand(command);
        entity.setScenario(scenario);
        return entity;
    }

}
