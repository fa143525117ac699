/*
 * Keeps one CloverEngineManager per process in the INSTANCE constant; it is built on the first
 * request from the default engine config and a new empty concurrent map, and reused after that.
 */
package com.garletia.mule.module.datamapper.clover.impl;

import com.garletia.mule.module.datamapper.clover.CloverEngineConfig;

import java.util.concurrent.ConcurrentHashMap;

public enum CloverEngineManagerContainer {
    INSTANCE;

    private CloverEngineManager cloverEngineManager;

    public CloverEngineManager getCloverEngineManager() {
        if(cloverEngineManager == null) {
            cloverEngineManager = new CloverEngineManager(CloverEngineConfig.createDefault(), new ConcurrentHashMap<>());
        }
        return cloverEngineManager;
    }

}
