/*
 * Decides whether the current request may use an operation, based on the nesting depth and a
 * permission bitmap carried in the JWT. The token's authorities claim is a Base64 bitmap whose bit
 * positions come from a code list fetched from the auth service. The list's hashCode serves as its
 * version, which the token also carries. extractTokenAuthorities decodes the bitmap only for
 * versions whose positions match the locally held code map, refreshing that map through
 * tryUpdateMap and doUpdate when an unknown version appears. validate then combines the bitmap
 * with each Auth's level through matchLevel, needCheckAuthCodes and hasAuth.
 */
package com.zw.security.util;

import com.zw.common.dto.ResultEntity;
import com.zw.common.exception.ZwCommonException;
import com.zw.security.annotation.Auth;
import com.zw.security.context.HystrixContextHolder;
import com.zw.security.feign.AuthService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.NonNull;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;

/**
 * 权限验证相关工具
 *
 */
public final class AuthUtil {

    /**
     * 日志
     */
    private static final Logger log = LoggerFactory.getLogger(AuthUtil.class);

    /**
     * authService
     */
    private static AuthService authService;

    /**
     * Set once by AuthUtilInitializer; tryUpdateMap needs this before any unknown token version is
     * met.
     */
    static void setAuthService(AuthService authService) {
        AuthUtil.authService = authService;
    }

    /**
     * 编码 - 路径的分隔符
     */
    public static final String OPERATION_SEPARATOR = ";";

    /**
     * 权限编码列表
     * key为权限编码，value为在jwt token中的位置
     */
    private static final Map<String, Integer> AUTH_CODE_MAP = new ConcurrentHashMap<>();

    /**
     * 支持的权限列表版本，version为权限编码哈希
     * 如果当前版本对应的权限编码以后不会更新，可以避免去认证中心获取可能存在的版本
     */
    private static final Map<Integer, Boolean> SUPPORTED_VERSIONS = new ConcurrentHashMap<>();

    /**
     * 不支持的权限列表版本
     * 如果当前版本对应的权限编码以后不会更新，可以避免去认证中心获取可能存在的版本
     */
    private static final Map<Integer, Boolean> UNSUPPORTED_VERSIONS = new ConcurrentHashMap<>();

    /**
     * 当前权限列表版本
     */
    private static final AtomicInteger CURRENT_VERSION = new AtomicInteger(0);

    /**
     * 一个字节的bit数
     */
    private static final int BIT_PER_BYTE = 8;

    /**
     * 验证当前feign请求所允许的权限
     * <p>
     * 例如：若authority为0b00011010，则从高到低为1的编码位置代表有权限；若在AUTH_CODE_MAP中未找到，则表示未知的越权行为，直接抛出异常
     *
     * @param authSet 可选择的允许有此权限的角色集标识集合
     * @return true 验证通过 / false 验证未通过
     */
    public static boolean validate(@NonNull Set<Auth> authSet) {
        // Depth 0 means the request came straight from a user; higher values mean it arrived
        // through Feign calls.
        int depth = HystrixContextHolder.getDepth();
        // Extracted once up front, so a code-table refresh from the auth service can happen even
        // when no Auth in the set ends up checking codes.
        byte[] authorities = extractTokenAuthorities();
        // The first Auth that fits the depth and passes wins, and an empty set returns false. For
        // example, a USER_AUTH entry passes unchecked at depth 1, but at depth 0 it needs all its
        // code bits set.
        for (Auth auth : authSet) {
            if (matchLevel(auth.level(), depth)) {
                if (!needCheckAuthCodes(auth.level(), depth) || hasAuth(auth, authorities)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 从SecurityContext中取出Jwt的权限字段，该方法会通过版本在认证中心获取权限编码表
     * <p>
     * 此方法不适用于跨服务触发的一些列操作，因为此时无已登录用户信息
     *
     * @return 认证字节数组，无法获取时为空数组
     */
    public static byte[] extractTokenAuthorities() {
        // Without an authentication, or with a non-Jwt principal, the result is an empty array,
        // which fails any code check in hasAuth.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (null != authentication && authentication.getPrincipal() instanceof Jwt) {
            Jwt jwt = (Jwt) authentication.getPrincipal();
            return extractTokenAuthorities(jwt);
        }
        return new byte[0];
    }

    /**
     * 从Jwt中取出权限字段，该方法会通过版本在认证中心获取权限编码表
     *
     * @param jwt jwt
     * @return 认证字节数组
     */
    public static byte[] extractTokenAuthorities(Jwt jwt) {
        Map<String, Object> claims = jwt.getClaims();
        // Both claims are required; a token missing either one gets no authorities.
        Long versionRaw = (Long) claims.get("version");
        String authoritiesRaw = (String) claims.get("authorities");
        if (null == versionRaw || null == authoritiesRaw) {
            return new byte[0];
        }
        Integer version = versionRaw.intValue();
        // Known versions skip the remote call; only an unknown version triggers tryUpdateMap. If
        // that returns false the version is not recorded, so the next token carrying it retries.
        if (SUPPORTED_VERSIONS.containsKey(version) || UNSUPPORTED_VERSIONS.containsKey(version)
                || tryUpdateMap(version)) {
            // SUPPORTED_VERSIONS is checked first because a version can sit in both maps. A
            // version still unsupported after the refresh is recorded as unsupported, so later
            // tokens with it skip the remote call.
            if (!SUPPORTED_VERSIONS.containsKey(version)) {
                UNSUPPORTED_VERSIONS.putIfAbsent(version, Boolean.TRUE);
                return new byte[0];
            } else {
                // The decoded bytes form the bitmap that hasAuth reads, most significant bit
                // first.
                return Base64.getDecoder().decode(authoritiesRaw);
            }
        }
        return new byte[0];
    }

    /**
     * 验证所传入的权限是否在权限编码列表中有相应的权限，如此权限在AUTH_CODE_MAP中无法找到，则报越权异常
     *
     * @param auth        单个允许此权限的角色标识
     * @param authorities 当前feign请求所拥有的权限，通常通过jwt解释而来
     * @return true 验证通过 / false 验证未通过
     */
    public static boolean hasAuth(Auth auth, byte[] authorities) {
        // Each operation becomes a code made of the menu, the separator and the operation; with no
        // operations, only the menu plus the separator is checked. For menu "user" with operations
        // add and del, the codes are "user;add" and "user;del".
        List<String> codes = auth.operations().length == 0
                ? Collections.singletonList(auth.menu() + OPERATION_SEPARATOR)
                : Arrays.stream(auth.operations()).map(o -> auth.menu() + OPERATION_SEPARATOR + o)
                .collect(Collectors.toList());

        // Every code must have its bit set; the first bit that is not set returns false.
        for (String code : codes) {
            Integer index = AUTH_CODE_MAP.get(code);
            // A code absent from the map, which includes every code before the first successful
            // refresh, is logged with the known operations of the same menu and raises
            // DEFAULT_ERROR instead of returning false.
            if (null == index) {
                String menu = code.substring(0, code.indexOf(OPERATION_SEPARATOR) + 1);
                String possibleOperations = AUTH_CODE_MAP.keySet().stream().filter(o -> o.startsWith(menu))
                        .map(o -> o.substring(menu.length())).collect(Collectors.joining(","));
                log.error("未知的权限：[{}]，可能的匹配有：[{}]", code, possibleOperations);
                throw ZwCommonException.DEFAULT_ERROR.build();
            }
            // 判断bitmap中该编码索引对应的位是否为1（高位在前）
            int i = index / BIT_PER_BYTE;
            // Index 10 gives byte 1 and shift 5, so the third bit from the left of the second byte
            // is tested.
            int j = 7 - index % BIT_PER_BYTE;
            // A bitmap too short to reach the code's position counts as not granted.
            if (authorities.length <= i) {
                return false;
            }
            // Masking with 1 after the shift makes the sign extension of a negative byte
            // irrelevant.
            int bit = authorities[i] >> j & 1;
            if (bit == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 尝试更新权限数据，仅允许增量更新。
     *
     * @param version version
     * @return false / true
     */
    public static synchronized boolean tryUpdateMap(Integer version) {
        // Synchronized, so only one thread at a time queries the auth service and changes the
        // maps; the token's version is passed as the minimum version.
        ResultEntity<Integer> versionResult = authService.version(version);
        // Permissions are fetched only when the service reports a version other than the one held;
        // an unsuccessful result leaves everything unchanged and returns false.
        if (versionResult.succeed() && !versionResult.getData().equals(CURRENT_VERSION.get())) {
            ResultEntity<List<String>> permissionsResult = authService.permissions();
            if (permissionsResult.succeed()) {
                return doUpdate(permissionsResult.getData());
            }
        }
        return false;
    }

    /**
     * 将list转为Map的逻辑，中间可能有diff操作
     *
     * @param newCodes 新的权限码集合
     * @return true 更新成功 / false 不更新
     */
    private static boolean doUpdate(List<String> newCodes) {
        // The list's hashCode is the version, so the same codes in the same order always give the
        // same version.
        int hashCode = newCodes.hashCode();
        if (CURRENT_VERSION.get() == hashCode) {
            return false;
        }

        // 先构建新的编码映射，再与当前映射合并
        List<String> newCodeList = newCodes instanceof RandomAccess ? newCodes : new ArrayList<>(newCodes);
        Map<String, Integer> newCodeMap = new HashMap<>(newCodeList.size());
        for (int i = 0; i < newCodeList.size(); i++) {
            // A code that appears twice keeps its last position.
            newCodeMap.put(newCodeList.get(i), i);
        }
        // If every current code keeps its position, old tokens stay valid and only the new codes
        // are added. For example, going from [a, b] to [a, b, c] adds c at position 2 and keeps
        // the old version supported.
        if (newCodeMap.entrySet().containsAll(AUTH_CODE_MAP.entrySet())) {
            newCodeMap.keySet().removeAll(AUTH_CODE_MAP.keySet());
        } else {
            // Otherwise positions have moved, as from [a, b] to [b, a]. Every previously supported
            // version becomes unsupported, codes no longer listed are dropped, and the putAll
            // below rewrites all positions.
            UNSUPPORTED_VERSIONS.putAll(SUPPORTED_VERSIONS);
            SUPPORTED_VERSIONS.clear();
            AUTH_CODE_MAP.keySet().retainAll(newCodeMap.keySet());
        }
        AUTH_CODE_MAP.putAll(newCodeMap);
        // The new list's version becomes current and supported, so tokens carrying it are decoded
        // from now on.
        SUPPORTED_VERSIONS.put(hashCode, Boolean.TRUE);
        CURRENT_VERSION.set(hashCode);
        return true;
    }

    /**
     * NO_AUTH and SERVICE_ONLY_NO_AUTH never check codes, USER_AUTH checks them only for requests
     * that came straight from a user, and every other level always checks them.
     */
    private static boolean needCheckAuthCodes(@NonNull Auth.Level level, int depth) {
        switch (level) {
            case NO_AUTH:
            case SERVICE_ONLY_NO_AUTH:
                return false;
            case USER_AUTH:
                return depth == 0;
            case SERVICE_ONLY_AUTH:
            case AUTH:
            default:
                return true;
        }
    }

    /**
     * Service-only levels apply only to requests that came through Feign (depth above 0); the
     * other listed levels apply at any depth.
     */
    private static boolean matchLevel(@NonNull Auth.Level level, int depth) {
        switch (level) {
            case NO_AUTH:
            case USER_AUTH:
            case AUTH:
                return true;
            case SERVICE_ONLY_NO_AUTH:
            case SERVICE_ONLY_AUTH:
                return depth > 0;
            default:
                return false;
        }
    }
}
