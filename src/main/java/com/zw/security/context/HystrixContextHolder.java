/*
 * Holds the authentication, the nested Feign call depth and the client IP of the current request
 * in Hystrix request variables, so threads that share the Hystrix request context can read them.
 * HystrixFilter fills them for each incoming request, and CustomOauth2FeignRequestInterceptor
 * reads them when building outgoing calls. Get and set need a Hystrix request context initialized
 * on the current thread.
 */
package com.zw.security.context;

import com.netflix.hystrix.strategy.concurrency.HystrixRequestVariableDefault;

import java.util.Optional;

import org.springframework.security.core.Authentication;

public class HystrixContextHolder {

    /**
     * 存储认证信息
     */
    private static final HystrixRequestVariableDefault<Authentication> AUTHENTICATION = new HystrixRequestVariableDefault<>();

    /**
     * 存储feign嵌套深度
     */
    private static final HystrixRequestVariableDefault<Integer> DEPTH = new HystrixRequestVariableDefault<>();
    /**
     * 存储请求IP
     */
    private static final HystrixRequestVariableDefault<String> IP = new HystrixRequestVariableDefault<>();

    public static Authentication getAuthentication() {
        return AUTHENTICATION.get();
    }

    public static void setAuthentication(Authentication authentication) {
        AUTHENTICATION.set(authentication);
    }

    public static Integer getDepth() {
        // An unset depth reads as 1, for example inside a freshly created request context.
        return Optional.ofNullable(DEPTH.get()).orElse(1);
    }

    public static void setDepth(Integer depth) {
        DEPTH.set(depth);
    }

    public static String getIp() {
        // An unset IP reads as "--" rather than null.
        return Optional.ofNullable(IP.get()).orElse("--");
    }

    public static void setIp(String ip) {
        IP.set(ip);
    }
}
