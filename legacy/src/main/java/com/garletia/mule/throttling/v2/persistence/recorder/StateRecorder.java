package com.garletia.mule.throttling.v2.persistence.recorder;

import com.garletia.mule.throttling.v2.Sentinel;
import com.garletia.mule.throttling.v2.identity.Identity;
import com.garletia.mule.throttling.v2.memory.access.key.Key;
import com.garletia.mule.throttling.v2.memory.access.key.SingleKey;

import org.mule.api.lifecycle.Disposable;

/**
 * {@link StateRecorder} is the base class to record the {@link Sentinel}'s {@link State}.
 *
 * The recorder registers itself in the {@link Sentinel} at construction time.
 */
public abstract class StateRecorder<T extends StateRecorder> implements Disposable
{

    protected final Sentinel algorithm;

    public StateRecorder(Sentinel sentinel)
    {
        algorithm = sentinel;
        // This registers a partly built object; subclass fields are still unset when the sentinel
        // receives it.
        algorithm.registerRecorder(this);
    }

    /**
     * Record the current {@link State} of the {@link Sentinel}
     * 
     * @return this instance for method chaining
     */
    public abstract T record();

    /**
     * Start the {@link StateRecorder}, if needed.
     * 
     * @return this instance for method chaining
     */
    public abstract T start();

    /**
     * The key depends only on the algorithm id, so two identities sharing that id overwrite each
     * other's state.
     */
    public static Key key(Identity identity)
    {
        return new SingleKey(identity.algorithmId());
    }

}
