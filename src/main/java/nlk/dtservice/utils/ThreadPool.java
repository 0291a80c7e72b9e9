/*
 * A SynchronousQueue holds no tasks. Each task runs on an idle thread or on a new one up to max;
 * past that, the default policy rejects it.
 */
package nlk.dtservice.utils;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** At least core and at most max threads; idle ones above core end after a minute. */
public class ThreadPool extends ThreadPoolExecutor {
    public ThreadPool(int core, int max) {
        super(core, max, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    }
}
