/*
 * Hands the Spring-created AuthService client to AuthUtil's static field once this component is
 * constructed, so AuthUtil's static methods can reach the auth service.
 */
package com.zw.security.util;

import com.zw.security.feign.AuthService;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component
public class AuthUtilInitializer {

    @PostConstruct
    public void setup() {
        AuthUtil.setAuthService(authService);
    }

    private final AuthService authService;

    public AuthUtilInitializer(AuthService authService) {
        this.authService = authService;
    }
}
