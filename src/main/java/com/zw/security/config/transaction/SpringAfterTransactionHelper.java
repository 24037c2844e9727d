/*
 * Exposes the transaction-deferral bean through a static method, so code without injection can
 * hold work back until the current Spring transaction commits.
 */
package com.zw.security.config.transaction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 向Spring事务提交线程注册后置操作的辅助方法
 *
 */
@Component
public class SpringAfterTransactionHelper {

    /**
     * 对象
     */
    private static SpringAfterTransactionOpt springAfterTransactionOpt;

    /**
     * 使用Sring注入bean
     *
     * @param springAfterTransactionOpt 需要注入的bean
     */
    @Autowired
    public void setSpringAfterTransactionOpt(SpringAfterTransactionOpt springAfterTransactionOpt) {
        // Spring calls this setter on the component instance, which stores the bean in a static
        // field; execute reaches the bean only after this injection has happened.
        SpringAfterTransactionHelper.springAfterTransactionOpt = springAfterTransactionOpt;
    }

    /**
     * 向ThreadLocal中添加数据
     *
     * @param runnable 方法
     */
    public static void execute(Runnable runnable) {
        springAfterTransactionOpt.execute(runnable);
    }
}
