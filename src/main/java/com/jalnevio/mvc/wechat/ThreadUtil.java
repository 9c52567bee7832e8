/*
 * Runs a task on a new thread after a delay.
 */
package com.jalnevio.mvc.wechat;

/**
 * 线程工具
 */
public class ThreadUtil {

    /**
     * 在新线程里等待delayMillis毫秒后执行runnable（不在主线程，改界面需经Handler）.
     */
    public static void sleepRun(final Runnable runnable, final long delayMillis) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and skips the task, so an interrupted wait never
                    // runs it.
                    Thread.currentThread().interrupt();
                    return;
                }
                runnable.run();
            }
        }).start();
    }
}
