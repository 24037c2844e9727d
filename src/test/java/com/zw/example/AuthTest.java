/*
 * Covers the library's wiring and its permission check. It checks that the library's beans exist
 * in the example host, that the codes a token grants decide which order endpoints pass, and that a
 * token's version decides whether the code table is fetched again from the auth center.
 */
package com.zw.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;

import com.zw.security.config.ControllerAop;
import com.zw.security.config.CustomControllerAdvice;
import com.zw.security.config.transaction.SpringAfterTransactionHelper;
import com.zw.security.feign.AuthService;
import com.zw.security.filter.HystrixFilter;
import com.zw.security.interceptor.CustomOauth2FeignRequestInterceptor;
import com.zw.security.util.AuthUtil;
import com.zw.security.util.AuthUtilInitializer;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.security.oauth2.jwt.Jwt;

/**
 * The auto-configuration, the permission check and the code table.
 */
class AuthTest extends LoopbackHost {

  /**
   * A body that passes validation, so a 403 for it can only come from the permission check.
   */
  private static final String ORDER = "{\"name\":\"pen\",\"amount\":1}";

  @Autowired
  private ApplicationContext context;

  @Test
  void autoConfigurationBringsTheComponents() {
    // The host scans only com.zw.example: all of these come from spring.factories.
    for (Class<?> type : Arrays.asList(ControllerAop.class, CustomControllerAdvice.class,
        HystrixFilter.class, CustomOauth2FeignRequestInterceptor.class, AuthService.class,
        AuthUtilInitializer.class, SpringAfterTransactionHelper.class)) {
      // The type name labels the assertion, so a failure tells which bean is absent.
      assertThat(context.getBeanNamesForType(type)).as(type.getName()).isNotEmpty();
    }
  }

  @Test
  void grantedCodesPassAndMissingOnesAreRefused() throws Exception {
    // alice's authorities grant the list endpoint's code.
    assertThat(status(GET, "/orders", token("alice", "wA=="), null)).isEqualTo(200);
    assertThat(status(POST, "/orders", token("bob", "gA=="), ORDER)).isEqualTo(403);
    // 0x40: the second code only, order;add, since the high bit comes first
    String addOnly = token("carol", "QA==");
    assertThat(status(POST, "/orders", addOnly, ORDER)).isEqualTo(200);
    assertThat(status(GET, "/orders", addOnly, null)).isEqualTo(403);
  }

  @Test
  void everyAuthOnAMethodIsReadAndTheSuperAdminPasses() throws Exception {
    // report() has two @Auth annotations. The same user is refused with AA== and passes with IA==,
    // and the user admin passes even with AA==.
    assertThat(status(GET, "/orders/report", token("dave", "AA=="), null)).isEqualTo(403);
    assertThat(status(GET, "/orders/report", token("dave", "IA=="), null)).isEqualTo(200);
    assertThat(status(GET, "/orders/report", token("admin", "AA=="), null)).isEqualTo(200);
  }

  @Test
  void tokenVersionDecidesWhetherTheCodeTableIsFetched() throws Exception {
    // Appending a code changes the list and therefore the version the auth center reports;
    // version() then reads the new value from the file.
    addPermission("stock;");
    int version = version();
    // The auth center is still up, so the first lookup for this version can fetch the list.
    assertThat(AuthUtil.extractTokenAuthorities(jwt(version))).isNotEmpty();
    stopAuthCenter();
    try {
      // known version: no call; new version with the auth center down: the fallback, no authorities
      assertThat(AuthUtil.extractTokenAuthorities(jwt(version))).isNotEmpty();
      assertThat(AuthUtil.extractTokenAuthorities(jwt(version + 1))).isEmpty();
    } finally {
      // Restarts the auth center so later tests, which share the static process, can still reach
      // it.
      startAuthCenter();
    }
  }

  /**
   * A Jwt built directly, with the given version and fixed authorities gA==, so
   * extractTokenAuthorities runs without the HTTP host.
   */
  private static Jwt jwt(long version) {
    return Jwt.withTokenValue("token").header("alg", "HS256").claim("version", version)
        .claim("authorities", "gA==").build();
  }
}
