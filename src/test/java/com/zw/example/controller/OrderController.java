/*
 * Order endpoints for the tests, each guarded by a different @Auth form: a menu code, a menu with
 * an operation, two codes at once, no check, and a service-only check.
 */
package com.zw.example.controller;

import com.github.pagehelper.Page;
import com.zw.security.annotation.Auth;
import com.zw.security.util.SystemHelper;

import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example controller: each endpoint asks for its permission with {@link Auth}.
 */
@RestController
@RequestMapping("/orders")
public class OrderController {

  @Auth("order")
  @GetMapping
  public String list() {
    // Uses the username of the token's user; AdviceTest expects "orders of alice".
    return "orders of " + SystemHelper.getUsername();
  }

  @Auth(menu = "order", operations = {"add"})
  @PostMapping
  public Order add(@Valid @RequestBody Order order) {
    // Reached only if @Valid passed; the body is echoed back as data.
    return order;
  }

  @Auth("order")
  @Auth("report")
  @GetMapping("/report")
  public String report() {
    return "report";
  }

  @Auth(level = Auth.Level.NO_AUTH)
  @GetMapping("/page")
  public Page<String> page(@RequestParam int pageNum) {
    Page<String> page = new Page<>(pageNum, 2);
    page.setTotal(5);
    page.add("order-" + pageNum);
    return page;
  }

  @Auth(value = "order", level = Auth.Level.SERVICE_ONLY_AUTH)
  @GetMapping("/internal")
  public String internal() {
    // The client IP that the library resolved for this request.
    return SystemHelper.getIpAddress();
  }

  /**
   * Public fields with no setters, so Jackson binds them directly; name must not be blank and
   * amount must be at least 1.
   */
  public static class Order {
    @NotBlank
    public String name;
    @Min(1)
    public int amount;
  }
}
