/*
 * Runs before each controller method under com.zw that carries @Auth and lets super admins
 * through. For anyone else it passes the method's @Auth set to AuthUtil.validate, and a failed
 * check throws a permission-denied exception that stops the call. Class-based proxies let
 * controllers without interfaces be advised.
 */
package com.zw.security.config;

import com.zw.common.exception.ZwCommonException;
import com.zw.security.annotation.Auth;
import com.zw.security.util.AuthUtil;
import com.zw.security.util.SystemHelper;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * Controller 方法切面
 */
@Aspect
@Configuration
@EnableAspectJAutoProxy(proxyTargetClass = true)
public class ControllerAop {

  /**
   * 校验权限.
   */
  @Before("execution(* com.zw..*.controller..*.*(..)) && (@annotation(com.zw.security.annotation.Auth)"
      + " || @annotation(com.zw.security.annotation.Auth.List))")
  public void pointcut(JoinPoint joinPoint) {
    if (SystemHelper.isSuperAdmin()) {
      return;
    }

    MethodSignature signature = (MethodSignature) joinPoint.getSignature();
    // Collects a single @Auth as well as the entries of an Auth.List container. The pointcut also
    // names the container because repeated annotations are stored only inside it.
    Set<Auth> authSet = AnnotationUtils.getRepeatableAnnotations(signature.getMethod(), Auth.class);
    if (!AuthUtil.validate(authSet)) {
      throw ZwCommonException.PERMISSION_DENIED.build();
    }
  }

}
