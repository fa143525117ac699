package com.garletia.mule.cluster.hazelcast.listener;

import com.hazelcast.core.MemberAttributeEvent;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs members joining and leaving the cluster (registered when mule.cluster.listenersenabled is
 * true).
 */
public class ClusterMembershipListener implements MembershipListener
{
    private static final Logger logger = LoggerFactory.getLogger(ClusterMembershipListener.class);

    @Override
    public void memberAdded(MembershipEvent membershipEvent)
    {
        logger.info("Cluster member added: {}", membershipEvent.getMember());
    }

    @Override
    public void memberRemoved(MembershipEvent membershipEvent)
    {
        logger.info("Cluster member removed: {}", membershipEvent.getMember());
    }

    /**
     * Attribute changes are ignored; only joins and leaves are logged.
     */
    @Override
    public void memberAttributeChanged(MemberAttributeEvent memberAttributeEvent)
    {
    }
}
