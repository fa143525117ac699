/*
 * Holds coordination fields for the MuleFrameworkFactoryBenchmark state. For each of the trial,
 * iteration and invocation levels there is a volatile int setup mutex and a volatile int teardown
 * mutex, a static AtomicIntegerFieldUpdater for each, and a volatile ready flag. The updaters give
 * atomic compare-and-set on these plain fields without an AtomicInteger object per field.
 */
package com.garletia.mule.framework.integration.jmh_generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/** MuleFrameworkFactoryBenchmark_jmhType_B2 */
public class MuleFrameworkFactoryBenchmark_jmhType_B2 extends MuleFrameworkFactoryBenchmark_jmhType_B1
{
	public volatile int setupTrialMutex;
	public volatile int tearTrialMutex;
	/**
	 * newUpdater looks the field up by name through reflection and requires a volatile int. It
	 * throws during class initialization if the string does not match a field name exactly, so
	 * renaming a field means changing this string too.
	 */
	public static final AtomicIntegerFieldUpdater<MuleFrameworkFactoryBenchmark_jmhType_B2> setupTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MuleFrameworkFactoryBenchmark_jmhType_B2.class, "setupTrialMutex");
	public static final AtomicIntegerFieldUpdater<MuleFrameworkFactoryBenchmark_jmhType_B2> tearTrialMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MuleFrameworkFactoryBenchmark_jmhType_B2.class, "tearTrialMutex");
	public volatile int setupIterationMutex;
	public volatile int tearIterationMutex;
	public static final AtomicIntegerFieldUpdater<MuleFrameworkFactoryBenchmark_jmhType_B2> setupIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MuleFrameworkFactoryBenchmark_jmhType_B2.class, "setupIterationMutex");
	public static final AtomicIntegerFieldUpdater<MuleFrameworkFactoryBenchmark_jmhType_B2> tearIterationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MuleFrameworkFactoryBenchmark_jmhType_B2.class, "tearIterationMutex");
	public volatile int setupInvocationMutex;
	public volatile int tearInvocationMutex;
	public static final AtomicIntegerFieldUpdater<MuleFrameworkFactoryBenchmark_jmhType_B2> setupInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MuleFrameworkFactoryBenchmark_jmhType_B2.class, "setupInvocationMutex");
	public static final AtomicIntegerFieldUpdater<MuleFrameworkFactoryBenchmark_jmhType_B2> tearInvocationMutexUpdater = AtomicIntegerFieldUpdater.newUpdater(MuleFrameworkFactoryBenchmark_jmhType_B2.class, "tearInvocationMutex");
	/**
	 * Being volatile, a flag written by the thread that completes setup or teardown at a level is
	 * seen at once by other threads reading it.
	 */
	public volatile boolean readyTrial;
	public volatile boolean readyIteration;
	public volatile boolean readyInvocation;
}
