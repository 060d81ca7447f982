/*
 * Each trigger resolves the pipeline server, asks GitHubPipelineService to start the workflow, and
 * then blocks on the returned future until the run id arrives. The context sync always needs a
 * visible server; workspace execution may run without one. An unknown server id is raised as
 * ApiBusinessException NOT_FOUND before any workflow call. Failures of the started call are mapped
 * in answer to a 400 or 502 code in the response body.
 */
package ai.jaltetro.admin.core.controller.pipeline;

import ai.jaltetro.admin.core.dto.auth.ApiResponse;
import ai.jaltetro.admin.core.dto.auth.ErrorCode;
import ai.jaltetro.admin.core.dto.pipeline.PipelineTriggerRequest;
import ai.jaltetro.admin.core.dto.pipeline.PipelineTriggerResponse;
import ai.jaltetro.admin.core.dto.pipeline.WorkspaceExecutionRequest;
import ai.jaltetro.admin.core.entity.settings.PipelineServerEntity;
import ai.jaltetro.admin.core.exception.ApiBusinessException;
import ai.jaltetro.admin.core.service.pipeline.GitHubPipelineService;
import ai.jaltetro.admin.core.service.settings.PipelineServerService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Starts GitHub Actions runs: a context space sync and a workspace execution, each on the
 * pipeline server named by the request's serverId. Answers the run id and server id, which the
 * caller records with the run history.
 */
@RestController
@RequestMapping("/api/pipeline")
@Tag(name = "Pipeline", description = "Pipeline triggers")
public class PipelineController {

    private final GitHubPipelineService gitHubPipelineService;
    private final PipelineServerService pipelineServerService;

    public PipelineController(GitHubPipelineService gitHubPipelineService,
                              PipelineServerService pipelineServerService) {
        this.gitHubPipelineService = gitHubPipelineService;
        this.pipelineServerService = pipelineServerService;
    }

    @Operation(summary = "Trigger a context space sync workflow")
    @PostMapping("/context-sync")
    public ApiResponse<PipelineTriggerResponse> triggerContextSync(@RequestBody PipelineTriggerRequest request) {
        // requireServer throws before the workflow service is called, so an unknown serverId
        // starts no run.
        PipelineServerEntity server = requireServer(request.getServerId());
        return answer(gitHubPipelineService.triggerContextSpaceSyncWorkflow(request, server), server);
    }

    /**
     * Without a serverId the workflow repository and token come from the workspace execution
     * setting (GitHubPipelineService's fallback).
     */
    @Operation(summary = "Trigger a workspace execution workflow")
    @PostMapping("/workspace-execution")
    public ApiResponse<PipelineTriggerResponse> triggerWorkspaceExecution(@RequestBody WorkspaceExecutionRequest request) {
        // A null serverId skips the lookup entirely and leaves server null, which answer reports
        // as a null server id.
        PipelineServerEntity server = request.getServerId() != null ? requireServer(request.getServerId()) : null;
        return answer(gitHubPipelineService.triggerWorkspaceExecutionWorkflow(request, server), server);
    }

    private PipelineServerEntity requireServer(Long serverId) {
        // Only a server that findVisibleById returns is accepted; any other id is reported as
        // NOT_FOUND with the id in the message.
        return pipelineServerService.findVisibleById(serverId)
                .orElseThrow(() -> new ApiBusinessException(ErrorCode.NOT_FOUND, "Pipeline server not found: " + serverId));
    }

    private static ApiResponse<PipelineTriggerResponse> answer(CompletableFuture<Long> run, PipelineServerEntity server) {
        try {
            // join blocks the request thread until the workflow call finishes. If that call
            // failed, its exception arrives wrapped in a CompletionException.
            Long runId = run.join();
            return ApiResponse.success(new PipelineTriggerResponse(true, "Workflow triggered", null, runId,
                    server != null ? server.getId() : null));
        } catch (CompletionException e) {
            // The wrapped cause is reported when there is one. For example, an
            // IllegalArgumentException("bad ref") gives code 400 with the message "bad ref"; any
            // other failure gives 502.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            int code = cause instanceof IllegalArgumentException
                    ? HttpStatus.BAD_REQUEST.value() : HttpStatus.BAD_GATEWAY.value();
            return ApiResponse.error(code, cause.getMessage());
        }
    }
}
