// Stand-in for the older-generation host's org.mule.util.concurrent.NamedThreadFactory: called members only.
package org.mule.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/** Threads named NAME.N, with a context class loader. */
public class NamedThreadFactory implements ThreadFactory {
    private final String name;
    private final ClassLoader contextClassLoader;
    private final AtomicLong counter = new AtomicLong(1);
    public NamedThreadFactory(String name) { this(name, Thread.currentThread().getContextClassLoader()); }
    public NamedThreadFactory(String name, ClassLoader contextClassLoader) { this.name = name; this.contextClassLoader = contextClassLoader; }
    public Thread newThread(Runnable runnable) {
        Thread t = new Thread(runnable);
        configureThread(t);
        return t;
    }
    protected void configureThread(Thread t) {
        if (contextClassLoader != null) t.setContextClassLoader(contextClassLoader);
        t.setName(name + "." + counter.getAndIncrement());
    }
    public String getName() { return name; }
    public ClassLoader getContextClassLoader() { return contextClassLoader; }
    public AtomicLong getCounter() { return counter; }
}
