/*
 * Shared string constants: the username treated as super admin and the header name that carries
 * the nested Feign call depth between services.
 */
package com.zw.security.constant;

public class SecurityConstant {
    /**
     * super admin
     */
    public static final String SUPER_ADMIN = "admin";

    /**
     * feign嵌套深度
     */
    public static final String HEADER_FEIGN_DEPTH = "feign.depth";
}
