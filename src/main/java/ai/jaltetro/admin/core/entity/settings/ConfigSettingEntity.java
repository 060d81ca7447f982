/*
 * Maps one config_settings row and turns the value map into JSON text on every write, and back on
 * every read, through the nested converter. Indexes serve lookups by level alone and by collection
 * or project id combined with level. Scope ids are Long here, unlike the String ids in
 * ConfigSetting. uname carries a unique constraint, so saving a second row with the same uname
 * fails in the database.
 */
package ai.jaltetro.admin.core.entity.settings;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Converter;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Map;

/**
 * JPA entity for one row of config_settings. Level is "server", "collection" or "project"; the
 * scope ids are numeric and null when they do not apply. The value map is stored as JSON text.
 */
@Entity
@Table(name = "config_settings", indexes = {
        @Index(name = "idx_cs_level", columnList = "level"),
        @Index(name = "idx_cs_collection_level", columnList = "collection_id, level"),
        @Index(name = "idx_cs_project_level", columnList = "project_id, level")
})
public class ConfigSettingEntity {

    // Database-assigned by auto-increment on insert; it stays null on a new object until it is
    // persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "guid", length = 64)
    private String guid;

    @Column(name = "name", nullable = false, length = 255)
    private String name;

    /**
     * Unique name, for example "auth-register-switch" or "collection-{uid}-settings".
     */
    @Column(name = "uname", nullable = false, length = 255, unique = true)
    private String uname;

    // Plain text with no enum mapping, so a misspelled level is stored as is; the length only
    // shapes the generated column.
    @Column(name = "level", nullable = false, length = 20)
    private String level;

    @Column(name = "collection_id")
    private Long collectionId;

    @Column(name = "project_id")
    private Long projectId;

    @Column(name = "user_id")
    private Long userId;

    /**
     * "all-admin" or "whitelist-admin"; anything else is read as all-admin.
     */
    @Column(name = "operator_scope", length = 32)
    private String operatorScope;

    // The converter runs on every load and save of this field, so a malformed stored value makes
    // loading the whole row fail, not just this attribute.
    @Convert(converter = ConfigSettingEntity.JsonMapConverter.class)
    @Column(name = "value", columnDefinition = "LONGTEXT")
    private Map<String, Object> value;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public Long getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(Long collectionId) {
        this.collectionId = collectionId;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getOperatorScope() {
        return operatorScope;
    }

    public void setOperatorScope(String operatorScope) {
        this.operatorScope = operatorScope;
    }

    public Map<String, Object> getValue() {
        return value;
    }

    public void setValue(Map<String, Object> value) {
        this.value = value;
    }

    /**
     * Stores the value map as JSON text; a null map is stored as SQL NULL and read back as null.
     */
    @Converter
    public static class JsonMapConverter implements AttributeConverter<Map<String, Object>, String> {

        /**
         * One shared mapper for every conversion; ObjectMapper is thread-safe once configured, and
         * this one is never reconfigured.
         */
        private static final ObjectMapper MAPPER = new ObjectMapper();
        /**
         * The anonymous subclass keeps the generic type Map<String, Object> at run time, so
         * readValue yields a map; nested objects still arrive as LinkedHashMap and arrays as
         * ArrayList.
         */
        private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {
        };

        @Override
        public String convertToDatabaseColumn(Map<String, Object> attribute) {
            // Null becomes SQL NULL rather than the text null, which keeps it distinct from an
            // empty map, written as {}.
            if (attribute == null) {
                return null;
            }
            try {
                return MAPPER.writeValueAsString(attribute);
            } catch (JsonProcessingException e) {
                // Wrapped unchecked because the AttributeConverter signature cannot declare
                // checked exceptions; this happens when some value in the map cannot be
                // serialized.
                throw new IllegalArgumentException("Cannot write config setting value as JSON", e);
            }
        }

        @Override
        public Map<String, Object> convertToEntityAttribute(String dbData) {
            // Blank text is treated like NULL, so a column holding only spaces reads back as a
            // null map, and saving that null writes NULL, not the spaces.
            if (dbData == null || dbData.isBlank()) {
                return null;
            }
            try {
                // JSON that is not an object, such as an array or a bare string, cannot bind to a
                // map and lands in the catch below.
                return MAPPER.readValue(dbData, MAP_TYPE);
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException("Cannot read config setting value as JSON", e);
            }
        }
    }
}
