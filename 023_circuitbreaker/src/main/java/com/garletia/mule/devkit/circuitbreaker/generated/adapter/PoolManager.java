package com.garletia.mule.devkit.circuitbreaker.generated.adapter;

import org.mule.util.pool.LifecyleEnabledObjectPool;

/**
 * Interface used to expose access to the Lifecyle enabled pool management
 */
public interface PoolManager
{
    /**
     * Gives callers the lifecycle-enabled pool behind this object; the name keeps the library's
     * own spelling.
     */
    LifecyleEnabledObjectPool getLifecyleEnabledObjectPool();
}
