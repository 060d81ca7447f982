/*
 * Spring Data JPA repository for library context item file uploads, read by guid or by context and
 * item.
 */
package ai.jaltetro.admin.core.repository.library;

import ai.jaltetro.admin.core.entity.library.LibraryContextItemFileUploadEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LibraryContextItemFileUploadRepository
        extends JpaRepository<LibraryContextItemFileUploadEntity, Long> {

    Optional<LibraryContextItemFileUploadEntity> findByGuid(String guid);

    /**
     * Newest upload first, by uploadedAt.
     */
    List<LibraryContextItemFileUploadEntity> findByContextIdAndContextItemIdOrderByUploadedAtDesc(
            Long contextId, Long contextItemId);

    /**
     * True when an upload with the same md5 already exists for this context and item, so callers
     * can detect a duplicate file.
     */
    boolean existsByContextIdAndContextItemIdAndMd5(Long contextId, Long contextItemId, String md5);
}
