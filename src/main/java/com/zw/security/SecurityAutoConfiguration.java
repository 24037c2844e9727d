package com.zw.security;

import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.ComponentScan;

/**
 * 公共安全处理(common-security)的自动配置
 */
@ComponentScan("com.zw.security")
@EnableFeignClients({"com.zw.security.feign"})
public class SecurityAutoConfiguration {
}
