/*
 * Spring Data JPA repository for the entries of one library file upload, read and removed by
 * uploadId.
 */
package ai.jaltetro.admin.core.repository.library;

import ai.jaltetro.admin.core.entity.library.LibraryContextItemFileUploadEntryEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LibraryContextItemFileUploadEntryRepository
        extends JpaRepository<LibraryContextItemFileUploadEntryEntity, Long> {

    /**
     * Sorted by relativePath ascending, giving a path-ordered listing.
     */
    List<LibraryContextItemFileUploadEntryEntity> findByUploadIdOrderByRelativePathAsc(Long uploadId);

    /**
     * Returns how many entries were deleted; zero when the upload has none.
     */
    long deleteByUploadId(Long uploadId);
}
