/*
 * Registers the Feign HTTP client only when the property feign.okhttp.enabled is set and not
 * false. The client is a Ribbon load-balancing client around a ZwOkHttpClient built on the
 * application's OkHttpClient.
 */
package com.zw.security.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zw.security.util.ZwOkHttpClient;

import feign.Client;

import okhttp3.OkHttpClient;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.openfeign.ribbon.CachingSpringLoadBalancerFactory;
import org.springframework.cloud.openfeign.ribbon.LoadBalancerFeignClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Use OkHttpClient in the Feign client.
 */
@Configuration
@ConditionalOnProperty("feign.okhttp.enabled")
public class FeignConfig {

  @Bean
  public Client feignClient(CachingSpringLoadBalancerFactory cachingFactory,
      SpringClientFactory clientFactory,
      OkHttpClient okHttpClient,
      ObjectMapper objectMapper) {
    // The mapper is set through a static method, so every ZwOkHttpClient shares it, and it is in
    // place before the delegate is built.
    ZwOkHttpClient.setObjectMapper(objectMapper);
    ZwOkHttpClient delegate = new ZwOkHttpClient(okHttpClient);
    return new LoadBalancerFeignClient(delegate, cachingFactory, clientFactory);
  }

}
