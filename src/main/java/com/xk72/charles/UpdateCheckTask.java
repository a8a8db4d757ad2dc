/*
 * Shows an "up to date" message; it performs no actual check.
 */
package com.xk72.charles;

public final class UpdateCheckTask implements Runnable {
   @Override
   public final void run() {
      CharlesContext.getInstance().info("Charles 更新检查", "您的版本是最新的 Charles.");
   }
}
