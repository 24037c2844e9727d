/*
 * Fallback that Spring Cloud OpenFeign uses for AuthService calls when the remote call cannot
 * complete; both methods answer with ResultEntity.failure() instead of data.
 */
package com.zw.security.feign.fallback;

import com.zw.common.dto.ResultEntity;
import com.zw.security.feign.AuthService;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class AuthServiceFallbackImpl implements AuthService {

    @Override
    public ResultEntity<Integer> version(final Integer minVersion) {
        return ResultEntity.failure();
    }

    @Override
    public ResultEntity<List<String>> permissions() {
        return ResultEntity.failure();
    }
}
