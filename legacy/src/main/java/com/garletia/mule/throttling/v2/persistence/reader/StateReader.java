package com.garletia.mule.throttling.v2.persistence.reader;

import com.garletia.mule.throttling.v2.identity.Identity;
import com.garletia.mule.throttling.v2.memory.persistent.PersistentMemory;
import com.garletia.mule.throttling.v2.persistence.recorder.StateRecorder;
import com.garletia.mule.throttling.v2.persistence.state.EmptyState;
import com.garletia.mule.throttling.v2.persistence.state.State;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link StateReader} reads the state of a {@link Sentinel} from the persistent memory
 * and returns an appropriate {@link State}.
 */
public class StateReader
{

    private static final Logger LOGGER = LogManager.getLogger(StateReader.class);

    private final PersistentMemory memory;

    public StateReader(PersistentMemory memory)
    {
        this.memory = memory;
    }

    /**
     * @param algorithm the {@link Identity} of {@link Sentinel} that is going to be read
     * @return an appropriate {@link State} instance. If no state found, an {@link EmptyState} is going to be returned
     */
    public State read(Identity algorithm)
    {
        State resultState;
        // The key is built by StateRecorder, so reader and recorder must derive it the same way or
        // reads will miss.
        Object savedInformation = memory.get(StateRecorder.key(algorithm));
        // Anything stored under the key that is not a State, including null, falls back to an
        // EmptyState, so callers never receive null.
        if (savedInformation != null && savedInformation instanceof State)
        {
            resultState = (State) savedInformation;
        }
        else
        {
            resultState = new EmptyState();
        }
        LOGGER.debug("Read operation - algorithm: {} - state: {}", algorithm, resultState);
        return resultState;
    }

}
