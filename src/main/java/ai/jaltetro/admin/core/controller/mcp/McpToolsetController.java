/*
 * Returns a toolset archive for a slash command and project UID posted as a validated JSON body.
 * The service supplies the archive bytes, which are written as an octet-stream attachment whose
 * file name is derived from the command. Any exception from the service or from writing is caught
 * and turned into a 500 response carrying a JSON error body.
 */
package ai.jaltetro.admin.core.controller.mcp;

import ai.jaltetro.admin.core.dto.mcp.McpToolsetQueryRequest;
import ai.jaltetro.admin.core.service.mcp.McpToolsetService;
import ai.jaltetro.admin.core.util.LogTag;
import ai.jaltetro.admin.core.util.LoggerUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * MCP Toolset 控制器
 * 提供 MCP 工具集的查询和下载功能
 */
@RestController
@RequestMapping("/api/mcp")
@Tag(name = "MCP Toolset", description = "MCP toolset query and download endpoints")
public class McpToolsetController {

    private static final LoggerUtil log = LoggerUtil.of(McpToolsetController.class);

    /**
     * Field-injected by Spring; the controller has no constructor.
     */
    @Autowired
    private McpToolsetService mcpToolsetService;

    /**
     * 查询并下载 MCP 工具集
     * 
     * 接收斜杠命令和项目 UID，返回对应的工具集压缩包。
     * 工具集内容以 application/octet-stream 格式返回，便于客户端下载。
     * 
     * @param request 包含斜杠命令和项目 UID 的请求
     * @param response HTTP 响应对象
     * @throws IOException 如果写入响应流时发生错误
     */
    @PostMapping("/toolsets/query")
    @Operation(summary = "Query and download toolset by slash command", 
               description = "Queries toolset content based on slash command and project UID, returns as ZIP file stream")
    public void queryToolset(@Valid @RequestBody McpToolsetQueryRequest request, 
                            HttpServletResponse response) throws IOException {
        log.info("收到MCP工具集查询请求 - slashCommand={}", new Object[]{request.getSlashCommand()},
                new LogTag("projectUid", request.getProjectUid()));

        // Headers are set only after the service returns, so a failed lookup reaches the catch
        // block before anything has been written to the response.
        try {
            // 查询工具集压缩包字节数组
            byte[] zipContent = mcpToolsetService.queryAndDownloadToolset(
                request.getSlashCommand(), request.getProjectUid());

            // 设置 HTTP 响应头，以二进制流格式返回
            response.setContentType("application/octet-stream");
            
            // 根据斜杠命令生成文件名
            String fileName = generateFileName(request.getSlashCommand());
            // The file name keeps only letters, digits, '-' and '_', so no quote can appear inside
            // this quoted header value.
            response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
            
            // 设置内容长度
            response.setContentLength(zipContent.length);

            // 写入响应流
            try (OutputStream outputStream = response.getOutputStream()) {
                // The content length set just before matches the array written here.
                // Try-with-resources closes the servlet stream once writing finishes.
                outputStream.write(zipContent);
                outputStream.flush();
            }

            log.info("已成功发送斜杠命令对应的工具集压缩包：{}", new Object[]{request.getSlashCommand()});
        } catch (Exception e) {
            // The log tag here is "project_uid", while the success path uses "projectUid".
            log.error("处理MCP工具集查询请求失败", e, 
                    new LogTag("project_uid", request.getProjectUid()));
            
            // 发送错误响应
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.setContentType("application/json");
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            
            // 转义异常信息，保证 JSON 格式合法
            String rawMessage = String.valueOf(e.getMessage());
            // Backslashes are escaped first so the backslashes added for quotes and newlines are
            // not doubled. For example, the message say "hi" becomes say \"hi\". A null message
            // becomes the text null through String.valueOf.
            String safeMessage = rawMessage.replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r");
            String errorMessage = String.format("{\"code\":500,\"message\":\"Failed to process request: %s\"}", 
                    safeMessage);
            
            try (OutputStream outputStream = response.getOutputStream()) {
                // The body is encoded as UTF-8 to match the character encoding declared above.
                outputStream.write(errorMessage.getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
            }
        }
    }

    /**
     * 根据斜杠命令生成文件名
     * 
     * 将斜杠命令转换为合法的文件名格式
     * 例如: /tools/wms -> tools_wms.zip
     * 
     * @param slashCommand 斜杠命令
     * @return 生成的文件名
     */
    private String generateFileName(String slashCommand) {
        // 移除开头的斜杠，并将字母、数字、连字符和下划线以外的字符替换为下划线
        String fileName = slashCommand.replaceAll("^/", "").replaceAll("[^a-zA-Z0-9_-]", "_");
        // The leading slash is removed, then every other character outside the allowed set becomes
        // '_'. For example, "/tools/wms" becomes "tools_wms.zip" and "/a b.c" becomes "a_b_c.zip".
        return fileName + ".zip";
    }
}
