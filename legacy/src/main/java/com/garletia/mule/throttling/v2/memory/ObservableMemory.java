/*
 * Template for Memory implementations that notify registered observers before each operation and
 * then delegate to an abstract storage method. Lock, get and put go to their observed*
 * counterparts, and unlock goes to observerUnlock. Each of the four public methods wraps its
 * observer pre-call in an anonymous Notification and hands it to safely, which visits observers in
 * registration order. Observer failures are logged and swallowed, so the storage step still runs
 * whatever an observer does.
 */
package com.garletia.mule.throttling.v2.memory;

import com.garletia.mule.throttling.v2.memory.access.key.Key;
import com.garletia.mule.throttling.v2.memory.access.observer.MemoryOperationsObserver;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class ObservableMemory implements Memory {

    private final static Logger LOGGER = Logger.getLogger(ObservableMemory.class);

    protected final List<MemoryOperationsObserver> observers = new LinkedList<>();

    /**
     * A null varargs array leaves the list empty. Observers passed here are notified before any
     * registered later through add.
     */
    public ObservableMemory(MemoryOperationsObserver... memoryOperationsObservers) {
        if(memoryOperationsObservers != null) {
            Collections.addAll(observers, memoryOperationsObservers);
        }
    }

    public void add(MemoryOperationsObserver observer) {
        observers.add(observer);
    }

    @Override
    public void lock(final Key key) {
        safely(new Notification() {
            @Override
            public void notify(MemoryOperationsObserver observer) {
                observer.preLock(key);
            }
        });
        observedLock(key);
    }

    @Override
    public <T> T get(final Key key) {
        safely(new Notification() {
            @Override
            public void notify(MemoryOperationsObserver observer) {
                observer.preGet(key);
            }
        });
        return observedGet(key);
    }

    @Override @SuppressWarnings("unchecked")
    public void put(final Key key, final Serializable object) {
        safely(new Notification() {
            @Override
            public void notify(MemoryOperationsObserver observer) {
                observer.prePut(key, object);
            }
        });
        observedPut(key, object);
    }

    @Override
    public void unlock(final Key key) {
        safely(new Notification() {
            @Override
            public void notify(MemoryOperationsObserver observer) {
                observer.preUnlock(key);
            }
        });
        observerUnlock(key);
    }

    protected abstract void observedLock(Key key);

    protected abstract <T> T observedGet(Key key);

    protected abstract void observedPut(Key key, Serializable object);

    protected abstract void observerUnlock(Key key);

    /**
     * Each observer gets its own try, so one throwing an Exception is logged with its toString and
     * the rest still run. The catch covers Exception only, so an Error escapes and skips the
     * storage step.
     */
    private void safely(Notification notification) {
        if(observers != null) {
            for (MemoryOperationsObserver observer : observers) {
                try {
                    notification.notify(observer);
                } catch (Exception e) {
                    LOGGER.error("Observer notification raised and exception for instance: " + observer, e);
                }
            }
        }
    }

    private interface Notification {
        void notify(MemoryOperationsObserver o);
    }
}
