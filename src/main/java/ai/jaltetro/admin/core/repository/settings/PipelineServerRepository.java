/*
 * Spring Data JPA repository for pipeline servers, queried by unique name or by a set of allowed
 * statuses.
 */
package ai.jaltetro.admin.core.repository.settings;

import ai.jaltetro.admin.core.entity.settings.PipelineServerEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PipelineServerRepository extends JpaRepository<PipelineServerEntity, Long> {

    /**
     * Empty Optional when no server has this name.
     */
    Optional<PipelineServerEntity> findByUname(String uname);

    /**
     * Matches any listed status; unordered, unlike the id-ordered variants below.
     */
    List<PipelineServerEntity> findByStatusIn(List<String> statuses);

    // Stable ordering by id
    List<PipelineServerEntity> findByStatusInOrderByIdAsc(List<String> statuses);

    // Filter by server type and status
    List<PipelineServerEntity> findByServerTypeAndStatusInOrderByIdAsc(String serverType, List<String> statuses);

}
