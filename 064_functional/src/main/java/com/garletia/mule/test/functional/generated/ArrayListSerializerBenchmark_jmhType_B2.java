/*
 * Declares six volatile int fields, each paired with a static AtomicIntegerFieldUpdater so that
 * code can change it by atomic compare-and-set without a separate lock object. It also declares
 * three volatile boolean flags. The setup and teardown pairs cover trial, iteration and invocation
 * levels.
 */
package com.garletia.mule.test.functional.generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
* This class holds the setup/teardown mutexes and readiness flags of the benchmark inheritance chain.
*/
@SuppressWarnings({"RedundantModifier", "RedundantStringConstructorCall", "UnusedAssignment", "CanBeFinal", "ConstantConditions", "UnusedDeclaration", "UnusedDeclaration", "FieldCanBeLocal", "UnusedDeclaration"})
public class ArrayListSerializerBenchmark_jmhType_B2 extends ArrayListSerializerBenchmark_jmhType_B1 {

    // newUpdater finds this field by its name string when the class initializes, so renaming it,
    // or making it anything other than a volatile int, makes initialization fail with a
    // RuntimeException.
    public volatile int setupTrialMutex;
    // One static updater serves every instance. compareAndSet(obj, 0, 1) succeeds for just one of
    // several threads racing on the same object while its value is 0.
    public final static AtomicIntegerFieldUpdater<ArrayListSerializerBenchmark_jmhType_B2> setupTrialMutexUpdater
            = AtomicIntegerFieldUpdater.newUpdater(ArrayListSerializerBenchmark_jmhType_B2.class, "setupTrialMutex");

    public volatile int tearTrialMutex;
    public final static AtomicIntegerFieldUpdater<ArrayListSerializerBenchmark_jmhType_B2> tearTrialMutexUpdater
            = AtomicIntegerFieldUpdater.newUpdater(ArrayListSerializerBenchmark_jmhType_B2.class, "tearTrialMutex");

    public volatile int setupIterationMutex;
    public final static AtomicIntegerFieldUpdater<ArrayListSerializerBenchmark_jmhType_B2> setupIterationMutexUpdater
            = AtomicIntegerFieldUpdater.newUpdater(ArrayListSerializerBenchmark_jmhType_B2.class, "setupIterationMutex");

    public volatile int tearIterationMutex;
    public final static AtomicIntegerFieldUpdater<ArrayListSerializerBenchmark_jmhType_B2> tearIterationMutexUpdater
            = AtomicIntegerFieldUpdater.newUpdater(ArrayListSerializerBenchmark_jmhType_B2.class, "tearIterationMutex");

    public volatile int setupInvocationMutex;
    public final static AtomicIntegerFieldUpdater<ArrayListSerializerBenchmark_jmhType_B2> setupInvocationMutexUpdater
            = AtomicIntegerFieldUpdater.newUpdater(ArrayListSerializerBenchmark_jmhType_B2.class, "setupInvocationMutex");

    public volatile int tearInvocationMutex;
    public final static AtomicIntegerFieldUpdater<ArrayListSerializerBenchmark_jmhType_B2> tearInvocationMutexUpdater
            = AtomicIntegerFieldUpdater.newUpdater(ArrayListSerializerBenchmark_jmhType_B2.class, "tearInvocationMutex");

    // Volatile, so a write by one thread is visible to any thread that reads the flag afterwards,
    // without extra locking.
    public volatile boolean readyTrial;
    public volatile boolean readyIteration;
    public volatile boolean readyInvocation;

}
