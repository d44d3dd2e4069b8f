package com.zaldelia.sp.data;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 全局线程池: MainApplication.onCreate builds one instance, which sets up the executors shared by
 * the whole app: diskIO runs file writes one at a time, in order; networkIO runs blocking network
 * calls. Their threads are daemons, so they never keep the process alive.
 */
public class AppExecutors {
    private static Executor diskIO;
    private static Executor networkIO;

    public AppExecutors() {
        diskIO = Executors.newSingleThreadExecutor(daemon("disk-io"));
        networkIO = Executors.newFixedThreadPool(3, daemon("network-io"));
    }

    public static Executor diskIO() {
        return diskIO;
    }

    public static Executor networkIO() {
        return networkIO;
    }

    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
