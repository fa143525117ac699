/*
 * Wraps one embedded GigaSpaces space for a single partition and backup id. initialise builds a
 * partitioned-sync2backup URL from the manager's partition count, creates the space in the
 * cluster's lookup group, and wraps it in a non-clustered GigaSpace bound to the given transaction
 * manager. close shuts the container down once, dispose also destroys the configurer, and
 * reinitialise rebuilds from the stored ids while spaceMode is NONE.
 */
package com.garletia.mule.cluster.boot;

import com.gigaspaces.cluster.activeelection.SpaceMode;
import com.j_spaces.core.IJSpace;

import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openspaces.core.GigaSpace;
import org.openspaces.core.GigaSpaceConfigurer;
import org.openspaces.core.space.UrlSpaceConfigurer;
import org.springframework.transaction.PlatformTransactionManager;

public class GigaSpacesPartition
{
    private static final Log logger = LogFactory.getLog(GigaSpacesManager.class);
    
    public String clusterName;
    public UrlSpaceConfigurer spaceConfigurer;
    public GigaSpace gigaspace;
    public IJSpace space;

    /**
     * NONE lets reinitialise rebuild the space; both initialise and close set it.
     */
    public volatile SpaceMode spaceMode = SpaceMode.NONE;

    public int partitionId;
    public int backupId;
    
    /**
     * Reset by initialise, so a reinitialised partition shuts its new container down on close.
     */
    private volatile boolean closing = false;

    /**
     * A backup of 0 gives a URL without backup_id; clusterName is stored before createURL, which
     * reads it.
     */
    public void initialise(String clusterName, int parition, int backup, PlatformTransactionManager transactionManager) throws RemoteException
    {
        this.clusterName = clusterName;

        this.backupId = backup;
        this.partitionId = parition;
        
        spaceMode = SpaceMode.NONE;

        String spaceURL = createURL(parition, backup);

        spaceConfigurer = new UrlSpaceConfigurer(spaceURL).addProperty("com.j_spaces.core.container.directory_services.jini_lus.start-embedded-lus", "false");
        
        spaceConfigurer.lookupGroups(clusterName);
     
        space = spaceConfigurer.space();
        closing = false;

        // clustered(false) makes operations address only this partition's space, not the whole
        // cluster.
        this.gigaspace = new GigaSpaceConfigurer(space).clustered(false).transactionManager(transactionManager).gigaSpace();
    }
    
    public void reinitialise() throws RemoteException, InterruptedException{
        // Does nothing unless spaceMode is NONE, and needs the shared manager, since the
        // transaction manager comes from getInstance.
        if(spaceMode == SpaceMode.NONE){
            initialise(clusterName, partitionId, backupId, GigaSpacesManager.getInstance().getTransactionManager());
        }
    }

    public void close() throws RemoteException
    {
        // Prevents shutting the same container twice, which dispose relies on after an explicit
        // close.
        if (!closing)
        {
            closing = true;
            spaceMode = SpaceMode.NONE;
            space.getContainer().shutdown();
        }
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return "Partition: " + partitionId + ", " + backupId + ": " + spaceMode;
    }

    public void dispose()
    {
        try
        {
            close();
        }
        catch (RemoteException e)
        {
            logger.warn("Exception closing partition:", e);
        }
        
        if (spaceConfigurer != null)
        {
            try
            {
                // Runs even when close failed.
                spaceConfigurer.destroy();
            }
            catch (Exception e)
            {
                logger.warn("Exception destroying space configurer:", e);
            }
        }
    }
    
    /**
     * Example: clusterName Mule-a, 4 partitions, partition 2, backup 1 gives
     * /./Mule-a?total_members=4,1&cluster_schema=partitioned-sync2backup&id=2&backup_id=1.
     */
    public String createURL(int partition, int backup)
    {
        StringBuilder builder = new StringBuilder();
        
        builder.append("/./").append(this.clusterName);        
        builder.append("?total_members=").append(GigaSpacesManager.getTotalPartition());
        builder.append(",").append(GigaSpacesManager.TOTAL_BACKUPS);
        builder.append("&cluster_schema=partitioned-sync2backup&id=");
        builder.append(partition);
        
        if (backup > 0){
            builder.append("&backup_id=");
            builder.append(backup);
        }
        
        return builder.toString();
    }
    
    public String createRemoteURL(){        
        StringBuilder builder = new StringBuilder();
        
        // Wildcard host and container segments, so this URL matches any space named clusterName.
        builder.append("jini://*/*/").append(this.clusterName);
     
        
        return builder.toString();
    }
    
}
