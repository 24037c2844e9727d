/*
 * Endpoints that exercise the host's answer wrapping and error handling. It also declares two
 * Feign clients for the service id downstream: a default one, and one with Hystrix disabled
 * through its own configuration.
 */
package com.zw.example.controller;

import com.zw.common.dto.ResultEntity;
import com.zw.security.config.CustomThreadPoolTaskExecutor;
import com.zw.security.config.FeignClientWithHystrixDisabled;
import com.zw.security.util.SystemHelper;

import java.sql.SQLIntegrityConstraintViolationException;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints and Feign clients that the tests reach through the example host.
 */
@RestController
@RequestMapping("/probe")
public class ProbeController {

  private final Downstream downstream;
  private final CustomThreadPoolTaskExecutor executor;

  public ProbeController(Downstream downstream, CustomThreadPoolTaskExecutor executor) {
    this.downstream = downstream;
    this.executor = executor;
  }

  @GetMapping("/entity")
  public ResultEntity<String> entity() {
    // Already a ResultEntity, to show that it is not wrapped a second time.
    return ResultEntity.success("as is");
  }

  @GetMapping("/unwritable")
  public Unwritable unwritable() {
    // Its getter throws, so writing the answer as JSON fails after the method has returned.
    return new Unwritable();
  }

  @GetMapping("/sql")
  public void sql() {
    // The SQL exception sits as the cause under an unrelated outer exception.
    throw new IllegalStateException("insert failed",
        new SQLIntegrityConstraintViolationException("duplicate key"));
  }

  @GetMapping("/forward")
  public String forward() {
    return downstream.echo();
  }

  @GetMapping("/async")
  public String async() throws Exception {
    // Submits to the library's executor and blocks for the result, so the answer is the username
    // that the pool thread sees.
    return executor.submit(SystemHelper::getUsername).get();
  }

  public static class Unwritable {
    public String getValue() {
      throw new IllegalStateException("getter failed");
    }
  }

  @FeignClient("downstream")
  public interface Downstream {
    @GetMapping("/echo")
    String echo();
  }

  /**
   * contextId plain gives this second client for the same name its own bean and configuration.
   */
  @FeignClient(name = "downstream", contextId = "plain",
      configuration = FeignClientWithHystrixDisabled.class)
  public interface Plain {
    @GetMapping("/echo")
    String echo();
  }
}
