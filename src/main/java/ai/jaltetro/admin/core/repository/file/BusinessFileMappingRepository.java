/*
 * Spring Data JPA repository for business-to-file mappings, with queries derived from method
 * names. Most lookups also filter on a MappingStatus, so callers choose which rows count.
 */
package ai.jaltetro.admin.core.repository.file;

import ai.jaltetro.admin.core.entity.file.BusinessFileMappingEntity;
import ai.jaltetro.admin.core.enums.BusinessFileType;
import ai.jaltetro.admin.core.enums.MappingStatus;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BusinessFileMappingRepository extends JpaRepository<BusinessFileMappingEntity, Long> {
    Optional<BusinessFileMappingEntity> findByGuidAndStatus(String guid, MappingStatus status);

    /**
     * Returns the row whatever its status. Like the other Optional finds, Spring Data throws
     * rather than picking one if several rows match.
     */
    Optional<BusinessFileMappingEntity> findByGuid(String guid);

    Optional<BusinessFileMappingEntity> findByFileUuidAndStatus(String fileUuid, MappingStatus status);

    /**
     * Includes child mappings as well as top-level ones, newest createdAt first.
     */
    List<BusinessFileMappingEntity> findByBusinessTypeAndBusinessIdAndStatusOrderByCreatedAtDesc(
            BusinessFileType businessType,
            String businessId,
            MappingStatus status
    );

    /**
     * Same filter, but keeps only rows whose parentMappingId is null.
     */
    List<BusinessFileMappingEntity> findByBusinessTypeAndBusinessIdAndParentMappingIdIsNullAndStatusOrderByCreatedAtDesc(
            BusinessFileType businessType,
            String businessId,
            MappingStatus status
    );

    /**
     * Children of one parent mapping, in ascending id order.
     */
    List<BusinessFileMappingEntity> findByParentMappingIdAndStatusOrderByIdAsc(
            Long parentMappingId,
            MappingStatus status
    );
}
