/*
 * Marks methods or fields at runtime with a menu identifier, operation identifiers and a Level,
 * and can be applied several times. When it is read through Spring's annotation utilities, as
 * ControllerAop does, menu and value are one attribute, so either one may be set.
 */
package com.zw.security.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;

/**
 * 权限标识注解.
 * <p>
 * 注解在类的方法和字段上。
 *
 */
@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Repeatable(Auth.List.class)
public @interface Auth {

  /**
   * 自定义菜单标识，从功能角度标识相关的功能点。
   */
  @AliasFor("value")
  String menu() default "";

  /**
   * 自定义菜单标识，从功能角度标识相关的功能点。
   */
  @AliasFor("menu")
  String value() default "";

  /**
   * 自定义操作标识。
   */
  String[] operations() default {};

  /**
   * 权限等级。
   */
  Level level() default Level.AUTH;


  /**
   * 注解列表。
   */
  @Target({ElementType.METHOD, ElementType.FIELD})
  @Retention(RetentionPolicy.RUNTIME)
  @Documented
  @interface List {
    // Holder the compiler uses when @Auth is written more than once on one element; each repeat is
    // one entry here.
    Auth[] value();
  }


  /**
   * 权限等级类型。
   */
  enum Level {
    /**
     * 无需验证.
     */
    NO_AUTH,

    /**
     * 平台内所有用户皆可访问.
     */
    USER_AUTH,

    /**
     * 按照注解集合中的值去校验，为全局默认.
     */
    AUTH,

    /**
     * 用于服务间调用无需身份验证的接口上.
     */
    SERVICE_ONLY_NO_AUTH,

    /**
     * 用于服务间调用需要身份验证的接口上.
     */
    SERVICE_ONLY_AUTH
  }


}
