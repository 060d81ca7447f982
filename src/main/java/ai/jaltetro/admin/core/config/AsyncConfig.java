package ai.jaltetro.admin.core.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * 异步处理配置类
 * <p>
 * 启用 Spring 异步处理功能。</br>
 * 支持异步方法通过 @Async 注解。</br>
 */
@Configuration
@EnableAsync
public class AsyncConfig {

}
