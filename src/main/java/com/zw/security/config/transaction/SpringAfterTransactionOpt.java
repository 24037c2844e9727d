/*
 * Defers runnables until the current Spring transaction commits. When a real transaction is
 * active, execute registers the shared SpringAfterTransactionService as a transaction
 * synchronization and appends the runnable to a per-thread list. That service later reads the list
 * through getTransactionList and clears it with removeTransactionThreadLocal. Without a
 * transaction, the runnable runs at once on the calling thread.
 */
package com.zw.security.config.transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.NamedThreadLocal;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.CollectionUtils;

/**
 * 对Spring事务进行后置操作
 *
 */
@Component
class SpringAfterTransactionOpt {

    /**
     * 日志
     */
    private static final Logger log = LoggerFactory.getLogger(SpringAfterTransactionOpt.class);

    /**
     * spring事务提交类中用于设置ThreadLocal的字段
     */
    private static final ThreadLocal<List<Runnable>> AFTER_TRANSACTION_OPTS = new NamedThreadLocal<>("Spring后置操作thread-local");

    /**
     * 默认事务名称，用于在不存在真实事务的时候寻找一个事务名称
     */
    public static final String DEFAULT_TRANSACTION_NAME = "default_transaction";

    /**
     * 添加执行任务
     *
     * @param function 执行任务
     */
    public void execute(Runnable function) {
        // Only a real transaction counts here; a thread with synchronization active but no actual
        // transaction runs the task immediately.
        if (TransactionSynchronizationManager.isActualTransactionActive()) {
            // Registration is what makes Spring call afterCommit and afterCompletion for this
            // transaction; the service keeps no task state of its own and reads the tasks from the
            // thread-local.
            TransactionSynchronizationManager.registerSynchronization(this.springAfterTransactionService);
            //设置到ThreadLocal中
            AFTER_TRANSACTION_OPTS.set(setCurrentThreadLocalData(function));
        } else {
            // Runs synchronously, so an exception from the task reaches the caller, unlike after
            // commit where failures are only logged.
            function.run();
        }
    }

    /**
     * 获得并向ThreadLocal中添加数据
     *
     * @param runnable 执行任务
     * @return 任务集合
     */
    public List<Runnable> setCurrentThreadLocalData(Runnable runnable) {
        // Reuses this thread's pending list, so tasks run after commit in the order they were
        // added; a missing or empty list is replaced by a new ArrayList.
        List<Runnable> runnableList = AFTER_TRANSACTION_OPTS.get();
        if (CollectionUtils.isEmpty(runnableList)) {
            runnableList = new ArrayList<>();
        }
        runnableList.add(runnable);
        return runnableList;
    }

    /**
     * 获取当前事务的名称
     *
     * @return 如果存在事务，返回事务名称，否则返回默认{@code DEFAULT_TRANSACTION_NAME}
     */
    public static String getTransactionName() {
        String transName = TransactionSynchronizationManager.getCurrentTransactionName();
        // A null or blank name falls back to DEFAULT_TRANSACTION_NAME, so callers never get null.
        return StringUtils.isBlank(transName) ? DEFAULT_TRANSACTION_NAME : transName;
    }

    /**
     * 提供给spring事务提交类获取ThreadLocal中的数据
     *
     * @return 本线程的所有执行任务
     */
    public static List<Runnable> getTransactionList() {
        List<Runnable> list = AFTER_TRANSACTION_OPTS.get();
        // Returns an empty immutable list rather than null when nothing was queued on this thread.
        return CollectionUtils.isEmpty(list) ? Collections.emptyList() : list;
    }

    /**
     * 提供给spring事务提交类清除ThreadLocal中的数据
     */
    public static void removeTransactionThreadLocal() {
        // Drops the whole list for this thread, so tasks from a finished transaction do not carry
        // over into the next one run on a pooled thread.
        AFTER_TRANSACTION_OPTS.remove();
    }

    private final SpringAfterTransactionService springAfterTransactionService;

    public SpringAfterTransactionOpt(SpringAfterTransactionService springAfterTransactionService) {
        this.springAfterTransactionService = springAfterTransactionService;
    }
}
