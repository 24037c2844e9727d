/*
 * Checks that SystemHelper reads the user's name, id, type and organization from the Jwt claims of
 * the current authentication. It also checks the results when the authentication is not a Jwt or
 * the token names no user.
 */
package com.zw.security.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zw.common.exception.BusinessException;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

/**
 * The current user from the Jwt claims.
 */
class SystemHelperTest {

  @Test
  void currentUserComesFromTheJwtClaims() {
    Jwt jwt = Jwt.withTokenValue("token").header("alg", "HS256").claim("user_name", "alice")
        .claim("user_id", 11L).claim("user_type", "").claim("organization_id", 7L).build();
    try {
      SecurityContextHolder.getContext().setAuthentication(new JwtAuthenticationToken(jwt));
      assertThat(SystemHelper.getUsername()).isEqualTo("alice");
      assertThat(SystemHelper.getUserId()).isEqualTo(11L);
      // An empty user_type claim yields 1.
      assertThat(SystemHelper.getUserType()).isEqualTo(1);
      assertThat(SystemHelper.getOrgId()).isEqualTo(7L);
      // A non-Jwt authentication still yields its name, but getUserId throws BusinessException
      // with no claims to read.
      SecurityContextHolder.getContext()
          .setAuthentication(new TestingAuthenticationToken("bob", null));
      assertThat(SystemHelper.getUsername()).isEqualTo("bob");
      assertThrows(BusinessException.class, SystemHelper::getUserId);
      // a client-credentials token names no user
      jwt = Jwt.withTokenValue("token").header("alg", "HS256").claim("client_id", "app").build();
      SecurityContextHolder.getContext().setAuthentication(new JwtAuthenticationToken(jwt));
      assertThat(SystemHelper.getUsername()).isEmpty();
      // getUserType is 1 here too, even with no user_type claim at all.
      assertThat(SystemHelper.getUserType()).isEqualTo(1);
    } finally {
      // Clears the thread's security context so that other tests on this thread start without a
      // user.
      SecurityContextHolder.clearContext();
    }
  }
}
