/*
 * Holds one node's quota counters in a private LocalMemory: requests served, quota granted,
 * whether the cluster still has quota, and a threshold at half the quota. It implements the
 * observed lock, get, put and unlock hooks of ObservableMemory by delegating to that memory.
 * Callers change the counters through the add() and set() operation objects. Each store creates
 * one instance of each in its constructor, and all of their writes go through put.
 */
package com.garletia.mule.throttling.v2.quota.store;

import com.garletia.mule.throttling.v2.memory.LocalMemory;
import com.garletia.mule.throttling.v2.memory.ObservableMemory;
import com.garletia.mule.throttling.v2.memory.access.key.Key;
import com.garletia.mule.throttling.v2.memory.access.key.SingleKey;
import com.garletia.mule.throttling.v2.memory.access.observer.MemoryOperationsObserver;

import java.io.Serializable;

public class LocalQuotaStore extends ObservableMemory {

    public static final Key SERVED = new SingleKey("SERVED");
    public static final Key QUOTA = new SingleKey("QUOTA");
    public static final Key QUOTA_LEFT = new SingleKey("LEFT_IN_CLUSTER");
    public static final Key THRESHOLD = new SingleKey("THRESHOLD");

    private final LocalMemory internalMemory;
    private AddVariableOperation addVariableOperation;
    private SetVariableOperation setVariableOperation;

    public LocalQuotaStore(long served, long quota, MemoryOperationsObserver... memoryOperationsObservers) {
        super(memoryOperationsObservers);

        // Checks the arguments before anything is stored. It accepts 0 <= served <= quota, so a
        // quota of 0 passes.
        assertInBounds(served, quota);

        internalMemory = new LocalMemory();
        put(SERVED, served);
        put(QUOTA, quota);
        // True only when the quota is positive. A store built with quota 0 starts out reporting no
        // quota left in the cluster.
        put(QUOTA_LEFT, quota > 0);
        // Integer half of the quota, so a quota of 7 gives a threshold of 3.
        put(THRESHOLD, quota / 2);

        // Both operations keep a reference to this store and write back into it.
        addVariableOperation = new AddVariableOperation(this);
        setVariableOperation = new SetVariableOperation(this);
    }

    public long quota() {
        return (Long) get(LocalQuotaStore.QUOTA);
    }

    public long servedRequests() {
        return (Long) get(LocalQuotaStore.SERVED);
    }

    public boolean quotaLeftInCluster() {
        return (Boolean) get(LocalQuotaStore.QUOTA_LEFT);
    }

    public AddVariableOperation add() {
        return addVariableOperation;
    }

    public SetVariableOperation set() {
        return setVariableOperation;
    }

    /**
     * With quota 10 the threshold is 5, so this becomes true once 5 requests have been served.
     */
    public boolean approachingLimit() {
        return servedRequests() >= threshold();
    }

    private long threshold() {
        return (Long) get(LocalQuotaStore.THRESHOLD);
    }

    @Override
    protected void observedLock(Key lock) {
        internalMemory.lock(lock);
    }

    @Override
    protected <T> T observedGet(Key key) {
        return internalMemory.get(key);
    }

    @Override
    protected void observedPut(Key key, Serializable object) {
        internalMemory.put(key, object);
    }

    @Override
    protected void observerUnlock(Key lock) {
        internalMemory.unlock(lock);
    }

    private void assertInBounds(long served, long quota) {
        if (quota < 0) {
            throw new IllegalArgumentException("Quota must be greater than zero, was: " + quota);
        }
        // For quota 10, served values -1 and 11 are rejected, while 0 and 10 are accepted.
        if (served < 0 || served > quota) {
            throw new IllegalArgumentException("Served requests is out of bounds, expecting range [0, " + quota + "].");
        }
    }

    /**
     * Base for the two ways of changing the counters. Subclasses decide whether the value is added
     * to the stored one or replaces it.
     */
    public static abstract class VariableOperation {

        protected final LocalQuotaStore memory;

        public VariableOperation(LocalQuotaStore memory) {
            this.memory = memory;
        }

        public abstract void quota(long value);
        public abstract void served(long value);

    }

    public static class AddVariableOperation extends VariableOperation {

        public AddVariableOperation(LocalQuotaStore memory) {
            super(memory);
        }

        @Override
        public void quota(long addingQuota) {
            // A negative addingQuota lowers the quota. QUOTA_LEFT is recomputed from the new
            // total, so it turns false if the total drops to 0 or below.
            long updatedQuota = memory.quota() + addingQuota;
            memory.put(QUOTA, updatedQuota);
            memory.put(QUOTA_LEFT, updatedQuota > 0);
            // The threshold is integer half of the quota already updated above: from 10 adding 4
            // stores 14 / 2 = 7.
            memory.put(THRESHOLD, updatedQuota / 2);
        }

        @Override
        public void served(long addingServed) {
            // Adds to the stored count without checking it against the quota.
            memory.put(SERVED, memory.servedRequests() + addingServed);
        }

    }

    public static class SetVariableOperation extends VariableOperation {

        public SetVariableOperation(LocalQuotaStore memory) {
            super(memory);
        }

        @Override
        public void served(long value) {
            memory.put(SERVED, value);
        }

        @Override
        public void quota(long value) {
            // Replaces only QUOTA. QUOTA_LEFT and THRESHOLD keep the values they last got from the
            // constructor or from add().quota.
            memory.put(QUOTA, value);
        }

        /**
         * Clears the flag without touching the quota, so it stays false until add().quota stores a
         * positive total.
         */
        public void noMoreQuotaLeftInCluster() {
            memory.put(QUOTA_LEFT, false);
        }

    }

}
