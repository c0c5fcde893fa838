/*
 * Makes daemon threads for STUN work, so they never keep the process alive. Variant 0 gets the
 * resolver name and any other value the lookup name.
 */
package app.bridge;

import java.util.concurrent.ThreadFactory;

public final class StunThreadFactory implements ThreadFactory { public final int variant; public StunThreadFactory(int variant) { this.variant = variant;
  }
  @Override public final Thread newThread(Runnable runnable) {
    switch (variant) {
      case 0: {Thread thread = new Thread(runnable, "acmechat-stun-resolver");
        thread.setDaemon(true);
        return thread; }
      default: {Thread thread = new Thread(runnable, "acmechat-stun-lookup");
        thread.setDaemon(true);
        return thread; }
    }
  }
}
