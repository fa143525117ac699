package com.garletia.mule.throttling.v2.memory.persistent;

import com.garletia.mule.throttling.v2.memory.Memory;

/**
 * {@link PersistentMemory} is the base class used to abstract all the persistent memory operations.
 */
public abstract class PersistentMemory implements Memory
{

}
