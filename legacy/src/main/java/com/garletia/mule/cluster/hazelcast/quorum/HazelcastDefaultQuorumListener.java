package com.garletia.mule.cluster.hazelcast.quorum;

import com.hazelcast.quorum.QuorumEvent;
import com.hazelcast.quorum.QuorumListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HazelcastDefaultQuorumListener listens whenever a Quorum event happens. Basically catching
 * two scenarios, the quorum is present and the quorum is absent.
 */
public class HazelcastDefaultQuorumListener implements QuorumListener
{
    private static final Logger LOGGER = LoggerFactory.getLogger(HazelcastDefaultQuorumListener.class);

    /**
     * Only logs; absence is logged at warn level and presence at info level.
     */
    public void onChange(QuorumEvent quorumEvent)
    {
        if (quorumEvent.isPresent())
        {
            LOGGER.info("Quorum present!");
        }
        else
        {
            LOGGER.warn("Quorum absent!");
        }
    }
}
