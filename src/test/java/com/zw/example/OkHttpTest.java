/*
 * Starts the example host with feign.okhttp.enabled set. It checks that the Feign client bean is
 * Ribbon's LoadBalancerFeignClient wrapping a ZwOkHttpClient, and that a real call reaches the
 * downstream server through OkHttp.
 */
package com.zw.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.zw.example.controller.ProbeController;
import com.zw.security.util.ZwOkHttpClient;

import feign.Client;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.cloud.openfeign.ribbon.LoadBalancerFeignClient;

/**
 * With feign.okhttp.enabled, Feign goes out through FeignConfig's OkHttp client.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = WebEnvironment.RANDOM_PORT,
    properties = "feign.okhttp.enabled=true")
class OkHttpTest extends LoopbackHost {

  @Autowired
  private Client client;

  @Autowired
  private ProbeController.Downstream downstream;

  @Test
  void feignGoesOutThroughOkHttpBalancedByRibbon() throws Exception {
    // The cast throws ClassCastException if the injected client is not Ribbon's.
    assertThat(((LoadBalancerFeignClient) client).getDelegate()).isInstanceOf(ZwOkHttpClient.class);
    DOWNSTREAM.enqueue(new MockResponse().setBody("pong"));
    assertThat(downstream.echo()).isEqualTo("pong");
    // OkHttp's default User-Agent begins with okhttp, which shows that this client sent the
    // request.
    assertThat(DOWNSTREAM.takeRequest(10, TimeUnit.SECONDS).getHeader("User-Agent"))
        .startsWith("okhttp");
  }
}
