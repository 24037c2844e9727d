package com.zw.security.config;

import feign.Feign;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Scope;

/**
 * Plain {@link Feign.Builder} for {@link org.springframework.cloud.openfeign.FeignClient FeignClient}s, without Hystrix.
 */
public class FeignClientWithHystrixDisabled {

  /**
   * Prototype scope gives each Feign client its own builder, so configuration does not leak
   * between clients.
   */
  @Bean
  @Scope("prototype")
  public Feign.Builder feignBuilder() {
    return Feign.builder();
  }

}
