/*
 * Boots the example host with Feign clients enabled, a decoder for HS256-signed tokens and the
 * task executor that the tests and ProbeController inject.
 */
package com.zw.example;

import com.zw.security.config.CustomThreadPoolTaskExecutor;

import java.nio.charset.StandardCharsets;

import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Bean;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;

/**
 * Example host: a service that puts common-security on its classpath and accepts HS256 tokens.
 */
@SpringBootApplication
@EnableFeignClients
public class ExampleApplication {

  public static void main(String[] args) {
    SpringApplication.run(ExampleApplication.class, args);
  }

  /**
   * Checks token signatures with an HMAC-SHA256 key made from the UTF-8 bytes of
   * example.jwt-secret; a token signed with another key fails to decode.
   */
  @Bean
  public JwtDecoder jwtDecoder(@Value("${example.jwt-secret}") String secret) {
    return NimbusJwtDecoder.withSecretKey(
        new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256")).build();
  }

  /**
   * The host declares this executor itself; ContextTest and ProbeController inject it by type.
   */
  @Bean
  public CustomThreadPoolTaskExecutor taskExecutor() {
    return new CustomThreadPoolTaskExecutor();
  }
}
