/*
 * Calls AuthUtil.validate directly on the @Auth annotations of this class's empty methods, at
 * feign depth 0 and 1, with no authentication and a fresh Hystrix context. Each outcome maps to
 * pass, refuse or error, where error means validate threw BusinessException.
 */
package com.zw.security.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.netflix.hystrix.strategy.concurrency.HystrixRequestContext;
import com.zw.common.exception.BusinessException;
import com.zw.security.annotation.Auth;
import com.zw.security.context.HystrixContextHolder;

import org.junit.jupiter.api.Test;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The levels of {@link Auth} against the feign depth. "none;" is no known code, so an answer that
 * looks the code up is an error.
 */
class AuthUtilTest {

  @Test
  void levelsDecideByDepthWhetherCodesAreChecked() throws Exception {
    SecurityContextHolder.clearContext();
    // setDepth runs inside this context, and finally shuts it down so that no depth reaches other
    // tests.
    HystrixRequestContext context = HystrixRequestContext.initializeContext();
    try {
      assertThat(validate("noAuth", 0)).isEqualTo("pass");
      // USER_AUTH looks up the code at depth 0 but passes unchecked at depth 1.
      assertThat(validate("userAuth", 0)).isEqualTo("error");
      assertThat(validate("userAuth", 1)).isEqualTo("pass");
      // Plain @Auth checks the code even at depth 1.
      assertThat(validate("auth", 1)).isEqualTo("error");
      // Service-only levels answer false at depth 0 instead of throwing.
      assertThat(validate("serviceNoAuth", 0)).isEqualTo("refuse");
      assertThat(validate("serviceNoAuth", 1)).isEqualTo("pass");
      assertThat(validate("serviceAuth", 0)).isEqualTo("refuse");
      assertThat(validate("serviceAuth", 1)).isEqualTo("error");
    } finally {
      context.shutdown();
    }
  }

  private String validate(String method, int depth) throws NoSuchMethodException {
    HystrixContextHolder.setDepth(depth);
    try {
      return AuthUtil.validate(AnnotationUtils.getRepeatableAnnotations(
          getClass().getDeclaredMethod(method), Auth.class)) ? "pass" : "refuse";
    } catch (BusinessException e) {
      return "error";
    }
  }

  @Auth(value = "none", level = Auth.Level.NO_AUTH)
  void noAuth() {
  }

  @Auth(value = "none", level = Auth.Level.USER_AUTH)
  void userAuth() {
  }

  @Auth("none")
  void auth() {
  }

  @Auth(value = "none", level = Auth.Level.SERVICE_ONLY_NO_AUTH)
  void serviceNoAuth() {
  }

  @Auth(value = "none", level = Auth.Level.SERVICE_ONLY_AUTH)
  void serviceAuth() {
  }
}
