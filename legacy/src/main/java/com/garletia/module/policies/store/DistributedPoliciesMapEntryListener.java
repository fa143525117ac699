package com.garletia.module.policies.store;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;
import com.garletia.module.policies.store.entry.PolicyDefinitionEntry;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Listener that updates the local agent store in order to ensure it has up to date information of the current policies applied to each API
 */
public class DistributedPoliciesMapEntryListener implements EntryAddedListener<Serializable, PolicyDefinitionEntry>,
        EntryRemovedListener<Serializable, PolicyDefinitionEntry>,
        EntryUpdatedListener<Serializable, PolicyDefinitionEntry>
{
    /**
     * Mirrors changes to the distributed policies map into the local store without propagating
     * them back to the map, which would otherwise loop.
     */
    private static final Logger LOGGER = Logger.getLogger(DistributedPoliciesMapEntryListener.class);

    private final DistributedPoliciesStore policiesStore;
    private final boolean clusterIsClientMode;

    public DistributedPoliciesMapEntryListener(DistributedPoliciesStore policiesStore, boolean clusterIsClientMode)
    {
        this.policiesStore = policiesStore;
        this.clusterIsClientMode = clusterIsClientMode;
    }

    @Override
    public void entryAdded(EntryEvent<Serializable, PolicyDefinitionEntry> entry)
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Policies map entry added [" + entry.getValue() + "]");
        }

        // only store the policies if running as client mode or if the node performing the update is not the local one
        if (clusterIsClientMode || !entry.getMember().equals(policiesStore.getLocalMember()))
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Storing map entry [" + entry.getValue() + "] into map store as a backup");
            }

            // A null old entry makes every definition count as new, so files are stored and add
            // notifications are sent.
            policiesStore.upsertNoPropagation(entry.getValue(), null);
        }
    }

    @Override
    public void entryRemoved(EntryEvent<Serializable, PolicyDefinitionEntry> entry)
    {
        // On removal the value is gone, so the old value is the only record of what the entry
        // held.
        PolicyDefinitionEntry entryRemoved = entry.getOldValue();

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Policies map entry removed [" + entryRemoved + "]");
        }

        // only remove the entry if running as client mode or if the node performing the update is not the local one
        if (clusterIsClientMode || !entry.getMember().equals(policiesStore.getLocalMember()))
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Removing backup map entry [" + entryRemoved + "] from store");
            }

            policiesStore.removeEntryNoPropagation(entryRemoved);
        }

    }

    @Override
    public void entryUpdated(EntryEvent<Serializable, PolicyDefinitionEntry> entry)
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Policies map entry updated [" + entry.getValue() + "]");
        }

        // only update the entry if running as client mode or if the node performing the update is not the local one
        if (clusterIsClientMode || !entry.getMember().equals(policiesStore.getLocalMember()))
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Updating backup map entry [" + entry.getValue() + "] from store");
            }

            // The old value from the event is passed as the previous state, so only definitions
            // that differ lead to file changes.
            policiesStore.upsertNoPropagation(entry.getValue(), entry.getOldValue());
        }
    }
}
