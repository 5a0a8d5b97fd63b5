package com.brameto.common.socket.common.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads name-1, name-2, ... Threads are daemons, so a pool nobody shuts down does not
 * keep the JVM alive after the application context has closed.
 */
public class CounterThreadFactory implements ThreadFactory {

    private final String name;
    /**
     * Starts at 0, so the first thread is name-1. Each factory counts on its own, so two factories
     * with the same name give repeated names.
     */
    private final AtomicInteger counter = new AtomicInteger();

    public CounterThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, name + "-" + counter.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
