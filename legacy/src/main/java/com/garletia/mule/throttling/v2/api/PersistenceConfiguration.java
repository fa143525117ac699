/*
 * Holds the settings for persisting throttling state. The enabled flag and the update frequency
 * are kept in JVM system properties, so the setters change them for the whole process, while the
 * PersistentMemory belongs to each instance. One scheduled executor is shared through a static
 * field: scheduler() creates it on first use, setPersistenceScheduler replaces it, and
 * shutdownPersistenceScheduler shuts it down and clears it, so the next scheduler() call creates a
 * new one.
 */
package com.garletia.mule.throttling.v2.api;

import com.garletia.mule.throttling.v2.memory.persistent.PersistentMemory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.lang.StringUtils;
import org.mule.util.concurrent.NamedThreadFactory;

public class PersistenceConfiguration {
    public static final String THROTTLING_OBJECT_STORE = "_ThrottlingPersistentStore_";
    public static final String THROTTLING_PERSISTENT_DATA_FREQ = "throttling.persistent_data_update_freq";
    public static final String DO_PERSIST_THROTTLING_DATA = "throttling.persistence_enabled";
    public static final String DEFAULT_THROTTLING_PERSISTENT_DATA_FREQ = "10";
    public static final String ENABLED = "true", DISABLED = "false";

    private final PersistentMemory memory;

    private static ScheduledExecutorService scheduler;

    public PersistenceConfiguration(PersistentMemory memory) {
        this.memory = memory;
    }

    public static boolean shouldPersist() {
        // When the property is unset, persistence is enabled. trimToNull turns a blank value into
        // null, and Boolean.valueOf yields false for null or for any text other than "true" in any
        // letter case.
        return Boolean.valueOf(StringUtils.trimToNull(System.getProperty(DO_PERSIST_THROTTLING_DATA, ENABLED)));
    }

    public int frequency() {
        // Defaults to 10; a value that is not an integer makes Integer.valueOf throw
        // NumberFormatException.
        return Integer.valueOf(System.getProperty(THROTTLING_PERSISTENT_DATA_FREQ, DEFAULT_THROTTLING_PERSISTENT_DATA_FREQ));
    }

    /**
     * @param secondsCount Default is 10.
     */
    public PersistenceConfiguration setFrequencyInSeconds(int secondsCount) {
        // Writes a process-wide property that every instance's frequency() then reads.
        System.setProperty(THROTTLING_PERSISTENT_DATA_FREQ, Integer.toString(secondsCount));
        return this;
    }

    public PersistenceConfiguration status(String persistenceStatus) {
        // Also process-wide; shouldPersist reads it back.
        System.setProperty(DO_PERSIST_THROTTLING_DATA, persistenceStatus);
        return this;
    }

    public PersistentMemory memory() {
        return memory;
    }

    public ScheduledExecutorService scheduler() {
        // The class lock guards the static field, so this also excludes the static methods below.
        synchronized (PersistenceConfiguration.class) {
            if (scheduler == null) {
                // A single thread runs all scheduled persistence work created through this
                // configuration.
                scheduler = Executors.newScheduledThreadPool(1, new NamedThreadFactory("agw-throttling-persistence"));
            }
            return scheduler;
        }
    }

    public static synchronized void setPersistenceScheduler(ScheduledExecutorService otherScheduler) {
        scheduler = otherScheduler;
    }

    public static synchronized void shutdownPersistenceScheduler() {
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
    }
}
