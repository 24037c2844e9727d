/*
 * Static accessors for the current user's name, id, type and organization, and the client IP, read
 * from the Spring Security context and the Hystrix request variables. The name lookup tolerates a
 * missing authentication. The id, type and organization lookups need an authenticated Jwt
 * principal and throw DEFAULT_ERROR for any other principal type.
 */
package com.zw.security.util;

import com.zw.common.exception.ZwCommonException;
import com.zw.security.constant.SecurityConstant;
import com.zw.security.context.HystrixContextHolder;

import java.security.Principal;

import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.NonNull;
import org.springframework.security.core.AuthenticatedPrincipal;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.oauth2.jwt.Jwt;

/**
 * 系统帮助类
 *
 */
public class SystemHelper {

    /**
     * 获取用户名
     *
     * @return username
     */
    @NonNull
    public static String getUsername() {
        // Returns an empty string rather than null when there is no authentication or principal.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null) {
            return "";
        }
        Object principal = authentication.getPrincipal();
        if (principal == null) {
            return "";
        }
        // The checks run in this order, and a principal matching none of the types falls back to
        // its toString.
        if (principal instanceof UserDetails) {
            return ((UserDetails) principal).getUsername();
        } else if (principal instanceof Jwt) {
            // A Jwt without the user_name claim yields an empty string.
            return StringUtils.defaultString(((Jwt) principal).getClaimAsString("user_name"));
        } else if (principal instanceof AuthenticatedPrincipal) {
            return ((AuthenticatedPrincipal) principal).getName();
        } else if (principal instanceof Principal) {
            return ((Principal) principal).getName();
        } else {
            return principal.toString();
        }
    }

    @NonNull
    public static Long getUserId() {
        // Unlike getUsername, this expects an authentication to be present in the security
        // context.
        Object principal = SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        if (principal instanceof Jwt) {
            // The claim is read through toString, so both a numeric and a string user_id parse;
            // the claim must be present and hold a valid long.
            return Long.valueOf(((Jwt) principal).getClaims().get("user_id").toString());
        }
        throw ZwCommonException.DEFAULT_ERROR.build();
    }

    /**
     * 获取用户类型，为空时默认为1
     */
    @NonNull
    public static Integer getUserType() {
        Object principal = SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        if (principal instanceof Jwt) {
            String userType = ((Jwt) principal).getClaimAsString("user_type");
            // A missing or empty claim gives 1; any other value must be an integer string, or
            // parseInt throws NumberFormatException.
            return StringUtils.isEmpty(userType) ? 1 : Integer.parseInt(userType);
        }
        throw ZwCommonException.DEFAULT_ERROR.build();
    }

    /**
     * 获取请求ip
     *
     * @return ip
     */
    @NonNull
    public static String getIpAddress() {
        // Returns "--" when no IP was set for this request.
        return HystrixContextHolder.getIp();
    }

    public static boolean isSuperAdmin() {
        // The comparison uses getUsername, so with no authentication the name is empty and the
        // result is false.
        return SecurityConstant.SUPER_ADMIN.equals(getUsername());
    }

    /**
     * 获取机构id
     *
     * @return id
     */
    @NonNull
    public static Long getOrgId() {
        Object principal = SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        if (principal instanceof Jwt) {
            // Follows the same rules as getUserId, but reads the organization_id claim.
            return Long.valueOf(((Jwt) principal).getClaims().get("organization_id").toString());
        }
        throw ZwCommonException.DEFAULT_ERROR.build();
    }
}
