package com.garletia.mule.throttling.v2.persistence.recorder;

import com.garletia.mule.throttling.v2.Sentinel;

/**
 * {@link NoRecorder} is a {@link StateRecorder} that does not perform any operation at all.
 */
public class NoRecorder extends StateRecorder
{

    public NoRecorder(Sentinel sentinel)
    {
        super(sentinel);
    }

    @Override
    public StateRecorder record()
    {
        // Chaining still works, but nothing is ever written, so a later read yields an EmptyState.
        return this;
    }

    @Override
    public StateRecorder start()
    {
        return this;
    }

    @Override
    public void dispose()
    {
        // Does nothing at all
    }

}
