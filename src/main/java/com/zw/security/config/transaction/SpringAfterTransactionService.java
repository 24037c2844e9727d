/*
 * Runs the tasks queued by SpringAfterTransactionOpt once Spring reports a commit, then clears the
 * thread's task list when the transaction completes, whether it committed or rolled back.
 */
package com.zw.security.config.transaction;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.util.CollectionUtils;

/**
 * 处理spring事务提交之后的操作
 *
 */
@Component
class SpringAfterTransactionService extends TransactionSynchronizationAdapter {

    /**
     * 日志
     */
    private static final Logger log = LoggerFactory.getLogger(SpringAfterTransactionService.class);

    /**
     * spring事务提交完成后执行的方法
     */
    @Override
    public void afterCommit() {
        List<Runnable> runnableList = SpringAfterTransactionOpt.getTransactionList();
        if (CollectionUtils.isEmpty(runnableList)) {
            return;
        }
        // Each task runs in its own try block, so one failing task is logged and the rest still
        // run; the commit has already happened, so nothing is undone.
        for (Runnable runnable : runnableList) {
            try {
                runnable.run();
            } catch (Exception e) {
                log.error("执行事务提交数据失败", e);
            }
        }
    }

    /**
     * 用于清除ThreadLocal中的数据防止内存溢出
     *
     * @param status 事务完成状态
     */
    @Override
    public void afterCompletion(int status) {
        // Called after both commit and rollback, so tasks queued in a rolled-back transaction are
        // discarded without running.
        SpringAfterTransactionOpt.removeTransactionThreadLocal();
    }

}
