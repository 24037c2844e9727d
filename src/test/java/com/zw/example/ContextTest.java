/*
 * Follows the caller's context through a request. HystrixFilter sets the authentication, feign
 * depth and client IP from the incoming request, Feign calls forward them, and tasks of
 * CustomThreadPoolTaskExecutor see them; afterwards nothing is left on the thread. It also covers
 * SpringAfterTransactionHelper, which defers a task until a commit, and a Feign client that runs
 * without Hystrix.
 */
package com.zw.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.http.HttpMethod.GET;

import com.netflix.hystrix.strategy.concurrency.HystrixRequestContext;
import com.zw.example.controller.ProbeController;
import com.zw.security.config.CustomThreadPoolTaskExecutor;
import com.zw.security.config.transaction.SpringAfterTransactionHelper;
import com.zw.security.context.HystrixContextHolder;
import com.zw.security.filter.HystrixFilter;
import com.zw.security.util.SystemHelper;

import feign.FeignException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.FilterChain;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The caller's context per request, across Feign calls and threads.
 */
class ContextTest extends LoopbackHost {

  @Autowired
  private CustomThreadPoolTaskExecutor executor;

  @Autowired
  private TransactionTemplate transactionTemplate;

  /**
   * The Feign client with Hystrix disabled, used to see a raw server error.
   */
  @Autowired
  private ProbeController.Plain plain;

  @Test
  void filterSetsDepthAndClientIp() throws Exception {
    // A request that sends feign.depth 0 passes, and the IP it reads back is the first address of
    // X-Forwarded-For.
    String token = token("alice", "wA==");
    // SERVICE_ONLY_AUTH: only a call from another service, at depth 1 or more, passes
    assertThat(call(GET, "/orders/internal", token, null, "feign.depth", "0",
        "X-Forwarded-For", "10.0.0.7, 10.0.0.1").getBody().get("data").asText())
        .isEqualTo("10.0.0.7");
    // With no feign.depth header, or with one that is not a number, the same user is refused.
    assertThat(status(GET, "/orders/internal", token, null)).isEqualTo(403);
    assertThat(status(GET, "/orders/internal", token, null, "feign.depth", "x")).isEqualTo(403);
  }

  @Test
  void filterLeavesNoContextOnTheThread() throws Exception {
    // The chain records what the holder sees during each pass through the filter.
    List<Authentication> seen = new ArrayList<>();
    FilterChain chain = (req, res) -> seen.add(HystrixContextHolder.getAuthentication());
    // Removes any Hystrix context left on this test thread, so the filter has to create and remove
    // its own.
    HystrixRequestContext.setContextOnCurrentThread(null);
    HystrixFilter filter = new HystrixFilter();
    SecurityContextHolder.getContext()
        .setAuthentication(new TestingAuthenticationToken("erin", ""));
    filter.doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(), chain);
    // The second pass runs with no authentication, so it must not see erin from the first pass.
    SecurityContextHolder.clearContext();
    filter.doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(), chain);
    assertThat(seen.get(1)).isNull();
    // After the filter returns, no Hystrix request context remains on the thread.
    assertThat(HystrixRequestContext.isCurrentThreadInitialized()).isFalse();
  }

  @Test
  void feignCallsForwardTheCaller() throws Exception {
    String token = token("alice", "");
    // The downstream MockWebServer answers the Feign call that /probe/forward makes.
    DOWNSTREAM.enqueue(new MockResponse().setBody("pong"));
    assertThat(call(GET, "/probe/forward", token, null, "feign.depth", "2",
        "X-Forwarded-For", "10.0.0.9").getBody().get("data").asText()).isEqualTo("pong");
    // Waits up to ten seconds for the recorded request; MockWebServer returns null on timeout.
    RecordedRequest forwarded = DOWNSTREAM.takeRequest(10, TimeUnit.SECONDS);
    // The caller's bearer token, a depth one higher than the incoming 2, and the client IP are all
    // passed on.
    assertThat(forwarded.getHeader("Authorization")).isEqualTo("Bearer " + token);
    assertThat(forwarded.getHeader("feign.depth")).isEqualTo("3");
    assertThat(forwarded.getHeader("X-Forwarded-For")).isEqualTo("10.0.0.9");
  }

  @Test
  void executorRunsTasksAsTheCaller() throws Exception {
    // /probe/async reads the username inside a pool task, and that task sees erin.
    assertThat(call(GET, "/probe/async", token("erin", ""), null).getBody().get("data").asText())
        .isEqualTo("erin");
    // Drops this thread's Hystrix context so the plain submits below start with none.
    HystrixRequestContext.setContextOnCurrentThread(null);
    // the pool's single worker then runs undecorated tasks, with nothing left of erin's call
    assertThat(executor.submit(SystemHelper::getUsername).get()).isEmpty();
    // The worker thread has no Hystrix request context left either.
    assertThat(executor.submit(HystrixRequestContext::isCurrentThreadInitialized).get()).isFalse();
  }

  @Test
  void afterCommitTasksRunAfterACommitOrAtOnce() {
    List<String> ran = new ArrayList<>();
    // Inside the transaction the task is only registered and must not have run yet.
    transactionTemplate.execute(status -> {
      SpringAfterTransactionHelper.execute(() -> ran.add("committed"));
      assertThat(ran).isEmpty();
      return null;
    });
    transactionTemplate.execute(status -> {
      SpringAfterTransactionHelper.execute(() -> ran.add("rolled back"));
      // rollback-only makes the transaction roll back, and the task registered in it never runs.
      status.setRollbackOnly();
      return null;
    });
    // Only the task from the committed transaction ran.
    assertThat(ran).containsExactly("committed");
    // With no transaction active, the task runs at once.
    SpringAfterTransactionHelper.execute(() -> ran.add("no transaction"));
    assertThat(ran).containsExactly("committed", "no transaction");
  }

  @Test
  void clientWithHystrixDisabledGetsTheServerError() throws Exception {
    DOWNSTREAM.enqueue(new MockResponse().setResponseCode(500));
    // Without Hystrix there is no fallback, so Feign's own InternalServerError reaches the caller.
    assertThrows(FeignException.InternalServerError.class, plain::echo);
    // Takes the recorded request off the queue so it is not left for a later test's takeRequest.
    DOWNSTREAM.takeRequest(10, TimeUnit.SECONDS);
  }
}
