/*
 * Holds per-instance volatile flags for the trial, iteration and invocation stages, and pairs each
 * int flag with a static updater so that threads sharing one instance can change it atomically.
 */
package com.garletia.mule.test.functional.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class ArrayListSerializerBenchmark_jmhType_B2  extends ArrayListSerializerBenchmark_jmhType_B1 {


    /**
     * Starts at 0, like the other int flags, and must be volatile because the updater requires it.
     */
    public volatile int setupTrialMutex;
    /**
     * The name string must match the volatile int field exactly, or newUpdater throws when the
     * class initializes; one static updater serves every instance.
     */
    public final static AtomicIntegerFieldUpdater<ArrayListSerializerBenchmark_jmhType_B2> setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ArrayListSerializerBenchmark_jmhType_B2.class, "setupTrialMutex");

    public volatile int tearTrialMutex;
    public final static AtomicIntegerFieldUpdater<ArrayListSerializerBenchmark_jmhType_B2> tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ArrayListSerializerBenchmark_jmhType_B2.class, "tearTrialMutex");

    public volatile int setupIterationMutex;
    public final static AtomicIntegerFieldUpdater<ArrayListSerializerBenchmark_jmhType_B2> setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ArrayListSerializerBenchmark_jmhType_B2.class, "setupIterationMutex");

    public volatile int tearIterationMutex;
    public final static AtomicIntegerFieldUpdater<ArrayListSerializerBenchmark_jmhType_B2> tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ArrayListSerializerBenchmark_jmhType_B2.class, "tearIterationMutex");

    public volatile int setupInvocationMutex;
    public final static AtomicIntegerFieldUpdater<ArrayListSerializerBenchmark_jmhType_B2> setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ArrayListSerializerBenchmark_jmhType_B2.class, "setupInvocationMutex");

    public volatile int tearInvocationMutex;
    public final static AtomicIntegerFieldUpdater<ArrayListSerializerBenchmark_jmhType_B2> tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(ArrayListSerializerBenchmark_jmhType_B2.class, "tearInvocationMutex");

    /**
     * Volatile, so that a value written by one thread is seen by other threads reading the same
     * instance.
     */
    public volatile boolean readyTrial;
    public volatile boolean readyIteration;
    public volatile boolean readyInvocation;

}
