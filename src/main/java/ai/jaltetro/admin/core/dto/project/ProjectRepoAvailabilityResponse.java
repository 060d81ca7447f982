/*
 * Returns the outcome of a repository availability check as a single visibility hint string,
 * described in the schema as public or private.
 */
package ai.jaltetro.admin.core.dto.project;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 仓库可用性检测结果。
 */
@Schema(description = "仓库可用性检测结果")
public class ProjectRepoAvailabilityResponse {

    @Schema(description = "访问方式提示：public 匿名可访问 / private 需凭据访问")
    private String visibility;

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }
}
