package com.zw.security.feign;

import com.zw.common.dto.ResultEntity;
import com.zw.security.feign.fallback.AuthServiceFallbackImpl;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 认证模块远程调用
 *
 */
@FeignClient(value = "auth", fallback = AuthServiceFallbackImpl.class)
public interface AuthService {

    /**
     * 获取权限版本
     *
     * @param minVersion 最低版本号
     * @return resultEntity
     */
    @GetMapping("/permission/version")
    ResultEntity<Integer> version(@RequestParam(value = "minVersion", required = false) final Integer minVersion);

    /**
     * 获取权限列表, 与version对应
     *
     * @return ResultEntity
     */
    @GetMapping("/permission/list")
    ResultEntity<List<String>> permissions();
}
