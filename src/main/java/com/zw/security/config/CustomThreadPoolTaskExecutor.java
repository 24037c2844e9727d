/*
 * Thread pool that carries the submitting thread's identity into its worker threads. Each
 * overridden execute or submit method passes its task through decorate. Only when the submitting
 * thread has a Hystrix request context, decorate reads the Authentication, depth and ip from
 * HystrixContextHolder at submit time and returns a wrapper that installs them on the worker
 * before the task runs. Tasks submitted from threads without that context run unchanged.
 */
package com.zw.security.config;

import com.netflix.hystrix.strategy.concurrency.HystrixRequestContext;
import com.zw.security.context.HystrixContextHolder;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.springframework.lang.NonNull;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.concurrent.ListenableFuture;

/**
 * Supports for {@link SecurityContextHolder} and {@code Hystrix request.*}
 */
public class CustomThreadPoolTaskExecutor extends ThreadPoolTaskExecutor {

  private static final long serialVersionUID = -1221599852115285445L;

  private static Runnable decorate(@NonNull Runnable task) {
    if (!HystrixRequestContext.isCurrentThreadInitialized()) {
      return task;
    }

    Authentication authentication = HystrixContextHolder.getAuthentication();
    Integer depth = HystrixContextHolder.getDepth();
    String ip = HystrixContextHolder.getIp();

    // Runs on the worker thread. It opens a Hystrix request context only if the worker lacks one
    // and shuts down only that context afterwards, so a context the thread already owns is left
    // alone.
    return () -> {
      HystrixRequestContext context = null;
      if (!HystrixRequestContext.isCurrentThreadInitialized()) {
        context = HystrixRequestContext.initializeContext();
      }
      HystrixContextHolder.setAuthentication(authentication);
      HystrixContextHolder.setDepth(depth);
      HystrixContextHolder.setIp(ip);
      // The worker thread's security context receives the same Authentication, so the security
      // checks there see the caller's identity; both contexts are put back after the task.
      SecurityContext previous = SecurityContextHolder.getContext();
      SecurityContextHolder.setContext(SecurityContextHolder.createEmptyContext());
      SecurityContextHolder.getContext().setAuthentication(authentication);
      try {
        task.run();
      } finally {
        // Pool threads are reused, so the previous security context is restored; without this the
        // next task on this thread would run as this caller.
        SecurityContextHolder.setContext(previous);
        if (context != null) {
          context.shutdown();
        }
      }
    };
  }

  @NonNull
  private static <T> Callable<T> decorate(@NonNull Callable<T> task) {
    if (!HystrixRequestContext.isCurrentThreadInitialized()) {
      return task;
    }

    Authentication authentication = HystrixContextHolder.getAuthentication();
    Integer depth = HystrixContextHolder.getDepth();
    String ip = HystrixContextHolder.getIp();

    // Callable form of the wrapper above; it runs the same steps and returns or throws whatever
    // the task does.
    return () -> {
      HystrixRequestContext context = null;
      if (!HystrixRequestContext.isCurrentThreadInitialized()) {
        context = HystrixRequestContext.initializeContext();
      }
      HystrixContextHolder.setAuthentication(authentication);
      HystrixContextHolder.setDepth(depth);
      HystrixContextHolder.setIp(ip);
      SecurityContext previous = SecurityContextHolder.getContext();
      SecurityContextHolder.setContext(SecurityContextHolder.createEmptyContext());
      SecurityContextHolder.getContext().setAuthentication(authentication);
      try {
        return task.call();
      } finally {
        SecurityContextHolder.setContext(previous);
        if (context != null) {
          context.shutdown();
        }
      }
    };
  }

  /**
   * Each override only decorates the task and hands it to the parent pool, so the identity is
   * captured on the submitting thread.
   */
  @Override
  public void execute(@NonNull Runnable task) {
    super.execute(decorate(task));
  }

  @Override
  @NonNull
  public Future<?> submit(@NonNull Runnable task) {
    return super.submit(decorate(task));
  }

  @Override
  @NonNull
  public <T> Future<T> submit(@NonNull Callable<T> task) {
    return super.submit(decorate(task));
  }

  @Override
  @NonNull
  public ListenableFuture<?> submitListenable(@NonNull Runnable task) {
    return super.submitListenable(decorate(task));
  }

  @Override
  @NonNull
  public <T> ListenableFuture<T> submitListenable(@NonNull Callable<T> task) {
    return super.submitListenable(decorate(task));
  }

}
