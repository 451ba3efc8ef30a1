/*
 * Process-wide holder of a cached thread pool that runs submitted tasks in the background,
 * ignoring null tasks.
 */
package com.youzan.jsbridge.g;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
  private ExecutorService executor;

  public static TaskExecutor getInstance() {
    return SingletonHolder.INSTANCE;
  }

  /**
   * The holder class is initialized on the first getInstance call, so the pool is created lazily
   * and only once.
   */
  static class SingletonHolder {
    static TaskExecutor INSTANCE = new TaskExecutor();
  }

  private TaskExecutor() {
    executor = Executors.newCachedThreadPool();
  }

  public void execute(Runnable task) {
    if (task != null) {
      executor.execute(task);
    }
  }
}
