/*
 * Servlet filter that copies request data into Hystrix request variables before the rest of the
 * chain runs. It stores the authentication from the Spring Security context, the Feign nesting
 * depth taken from the incoming depth header plus one, and the client IP. It creates a Hystrix
 * request context only when the thread has none, and shuts down only a context it created itself.
 */
package com.zw.security.filter;

import com.netflix.hystrix.strategy.concurrency.HystrixRequestContext;
import com.zw.common.util.IpUtil;
import com.zw.security.constant.SecurityConstant;
import com.zw.security.context.HystrixContextHolder;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * 用于hystrix请求传递context
 *
 */
@Component
public class HystrixFilter extends HttpFilter {
    /**
     * 日志
     */
    private static final Logger log = LoggerFactory.getLogger(HystrixFilter.class);
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 7619483575548478607L;

    @Override
    protected void doFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {
        // set security context
        HystrixRequestContext context = null;
        // An existing context is kept in place; context then stays null, so the finally block
        // leaves that context open.
        if (!HystrixRequestContext.isCurrentThreadInitialized()) {
            context = HystrixRequestContext.initializeContext();
        }
        // The authentication is read at this point, so it is passed on only if the security
        // filters have already set it.
        SecurityContext securityContext = SecurityContextHolder.getContext();
        if (securityContext != null) {
            Authentication auth = securityContext.getAuthentication();
            if (null != auth) {
                HystrixContextHolder.setAuthentication(auth);
                log.debug("Trying to pass the authentication into Hystrix Context, the Authentication Object: " + auth);
            }
        }
        // depth++
        final String headerDepth = req.getHeader(SecurityConstant.HEADER_FEIGN_DEPTH);
        // A request without the header, or with a value that is not all digits such as "-1" or
        // "1.5", gets depth 0, meaning it came straight from a user; a header of "2" gives depth
        // 3.
        int depth = 0;
        if (StringUtils.isNumeric(headerDepth)) {
            try {
                // Digits too large for an int, such as "99999999999", throw here and leave the
                // depth at 0.
                depth = Integer.parseInt(headerDepth) + 1;
            } catch (NumberFormatException e) {
                log.debug("无法解析头信息feignDepth:{}", headerDepth);
            }
        }
        // The depth is set on every request, so a value from an earlier request never remains in a
        // reused context.
        HystrixContextHolder.setDepth(depth);
        // set ip
        HystrixContextHolder.setIp(IpUtil.getIpAddress(req));
        try {
            // Downstream code, including Feign calls made while handling this request, sees the
            // variables set above.
            super.doFilter(req, res, chain);
        } finally {
            // Shutting down the context this filter created releases its variables once the chain
            // returns, even when the chain throws.
            if (context != null) {
                context.shutdown();
            }
        }
    }
}
