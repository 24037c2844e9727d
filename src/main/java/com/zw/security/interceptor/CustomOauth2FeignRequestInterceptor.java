/*
 * Feign interceptor that copies the caller's context onto each outgoing request. It adds a Bearer
 * Authorization header when the stored authentication holds a Jwt principal, the current nesting
 * depth in the depth header, and the client IP in X-Forwarded-For. The receiving service's
 * HystrixFilter turns the depth header into its own depth by adding one.
 */
package com.zw.security.interceptor;

import com.netflix.hystrix.strategy.concurrency.HystrixRequestContext;
import com.zw.security.constant.SecurityConstant;
import com.zw.security.context.HystrixContextHolder;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.stereotype.Component;

/**
 * 自定义feign请求拦截器
 *
 */
@Component
public class CustomOauth2FeignRequestInterceptor implements RequestInterceptor {

    /**
     * 日志
     */
    private static final Logger log = LoggerFactory.getLogger(CustomOauth2FeignRequestInterceptor.class);

    /**
     * BEARER_TOKEN_TYPE
     */
    private static final String BEARER = "Bearer %s";

    /**
     * AUTHORIZATION
     */
    private static final String AUTHORIZATION = "Authorization";

    @Override
    public void apply(RequestTemplate requestTemplate) {
        HystrixRequestContext context = null;
        // With no context on this thread a temporary one is created; its variables are empty, so
        // no Authorization header is added, the depth is sent as 1 and the IP as "--".
        if (!HystrixRequestContext.isCurrentThreadInitialized()) {
            context = HystrixRequestContext.initializeContext();
        }
        Authentication auth = HystrixContextHolder.getAuthentication();
        // Only a Jwt principal carries a raw token value that can be resent; any other
        // authentication leaves the request without an Authorization header.
        if ((auth != null) && (auth.getPrincipal() instanceof Jwt)) {
            String token = ((Jwt) auth.getPrincipal()).getTokenValue();
            if (log.isDebugEnabled()) {
                log.debug("Try to forward the authentication by Hystrix");
            }
            requestTemplate.header(AUTHORIZATION, String.format(BEARER, token));
        } else {
            log.debug("Attention, there is no Authentication Object needs to forward");
        }
        // add depth
        requestTemplate.header(SecurityConstant.HEADER_FEIGN_DEPTH, String.valueOf(HystrixContextHolder.getDepth()));
        // add ip
        requestTemplate.header("X-Forwarded-For", HystrixContextHolder.getIp());
        // The temporary context is shut down after the headers are set; a context created
        // elsewhere is left open.
        if (context != null) {
            context.shutdown();
        }
    }
}
