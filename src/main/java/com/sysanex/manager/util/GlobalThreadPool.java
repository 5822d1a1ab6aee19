/*
 * Holds one cached thread pool, which creates threads on demand and reuses idle ones; as a Guice
 * singleton, classes injected by one injector share it.
 */
package com.sysanex.manager.util;

import com.google.inject.Singleton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Singleton
public class GlobalThreadPool {

    private final String TAG = GlobalThreadPool.class.getSimpleName();
    private ExecutorService threadPool = Executors.newCachedThreadPool(Executors.defaultThreadFactory());

    public ExecutorService getThreadPool() {
        return threadPool;
    }
}
