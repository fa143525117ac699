/*
 * Holds one node's cluster settings and its GigaSpaces admin, transaction manager and partition
 * manager. The static create methods resolve the cluster id, size, node id and partition count.
 * They store the result as the shared instance that getInstance hands to other classes, and write
 * the settings back as system properties. initialise must run after create: it builds the admin,
 * the distributed transaction manager and the partition manager, and registers an XA resource
 * factory with the VM connector. dispose tears these down and clears the shared instance if this
 * manager is it.
 */
package com.garletia.mule.cluster.boot;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.locks.Lock;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.config.ExceptionHelper;
import org.mule.config.i18n.CoreMessages;
import org.mule.transport.vm.VMConnector;
import org.mule.util.IOUtils;
import org.mule.util.xa.XAResourceFactory;
import org.openspaces.admin.Admin;
import org.openspaces.admin.AdminFactory;
import org.openspaces.core.GigaSpace;
import org.openspaces.core.space.CannotCreateSpaceException;
import org.openspaces.core.transaction.manager.DistributedJiniTransactionManager;
import org.openspaces.core.transaction.manager.DistributedJiniTxManagerConfigurer;
import org.slf4j.bridge.SLF4JBridgeHandler;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;

public class GigaSpacesManager implements Initialisable, Disposable
{
    /**
     * Starting value of totalPartitions, kept until a create call or the
     * mule.clusterTotalPartitions property supplies another.
     */
    public static final int TOTAL_PARTITIONS = 4;
    /**
     * Backups per partition, written into each partition's space URL right after the partition
     * count.
     */
    public static final int TOTAL_BACKUPS = 1;
    public static final int MAXIMUM_NODES = 4;
    
    private static final Log logger = LogFactory.getLog(GigaSpacesManager.class);

    /**
     * Set by the create paths that install a manager; getInstance throws while it is null.
     */
    private static GigaSpacesManager instance;

    /**
     * Narrow view of the partition manager, which getClusterProxyProvider returns as this type.
     */
    public interface ClusteredProxyProvider
    {
        public GigaSpace getClusteredProxy();

        public Lock getPartitionReadLock();

        public boolean allPartitionsMapped();
    }

    /**
     * Static, so any create call that sets a partition count changes it for every manager,
     * including ones already built.
     */
    private static int totalPartitions = TOTAL_PARTITIONS;
    private GigaSpacesPartitionManager partitionManager;

    public Admin admin;

    protected PlatformTransactionManager transactionManager;

    /**
     * Set by initialise when a SecurityException appears anywhere in the cause chain of a startup
     * failure.
     */
    protected boolean licenseFailure;

    protected String clusterId;
    protected String GSclusterName;
    protected Integer clusterNodeId;
    protected Integer clusterSize;

    /**
     * Used as the distributed transaction manager's default timeout and reported by
     * XaTransactionResource.getTransactionTimeout.
     */
    private static final int TRANSACTION_TIMEOUT = 18000;

    /**
     * Returns false without building anything when neither the mule.clusterId system property nor
     * the file has a cluster id. Once an id is found, a missing size or node id throws, and a
     * non-numeric value makes parseInt throw. Each setting prefers the system property, so
     * -Dmule.clusterSize=3 wins over a file value of 2.
     */
    public static synchronized boolean create() throws InitialisationException
    {
        // check to see if we are clustered
        // check for mule.clusterId on command line
        // check for the cluster ticket file
        // stop processing if not clustered

        Properties haPropertiesFile = new Properties();
        FileInputStream ticketStream = null;
        String clusterId;
        try
        {
            // The file is read only when mule.home is set; otherwise haPropertiesFile stays empty
            // and only system properties count.
            String muleHome = System.getProperty("mule.home");
            if(muleHome !=null)
            {
                File ticket = ClusterCoreExtension.getTicketFile();
                ticketStream = new FileInputStream(ticket);
                haPropertiesFile.load(ticketStream);
            }
        }
        catch (IOException e)
        {
           // a missing ticket file is not an error for non clustered setups
        }
        finally
        {
            // Runs whether or not loading failed, so an opened stream is never left open.
            IOUtils.closeQuietly(ticketStream);
        }

        if(System.getProperty("mule.clusterId")!=null){
            clusterId = System.getProperty("mule.clusterId");
        }
        else if(haPropertiesFile.getProperty("mule.clusterId")!=null){
            clusterId = haPropertiesFile.getProperty("mule.clusterId");
        }
        else
        {
            return false;
        }

        GigaSpacesManager theInstance = new GigaSpacesManager();
        theInstance.clusterId = clusterId;
        // Group name for admin discovery in initialise; for example cluster id a gives Mule-a.
        theInstance.GSclusterName = "Mule-" + clusterId;

        if(System.getProperty("mule.clusterSize")!=null){
            theInstance.clusterSize = Integer.parseInt(System.getProperty("mule.clusterSize"));
        }
        else if(haPropertiesFile.getProperty("mule.clusterSize")!=null){
            theInstance.clusterSize = Integer.parseInt(haPropertiesFile.getProperty("mule.clusterSize"));
        }
        else
        {
            throw new InitialisationException(
                CoreMessages.createStaticMessage("Unable to initialise cluster without 'mule.clusterSize' property set."),
                theInstance);

        }

        if(System.getProperty("mule.clusterNodeId")!=null){
            theInstance.clusterNodeId = Integer.parseInt(System.getProperty("mule.clusterNodeId"));
        }
        else if(haPropertiesFile.getProperty("mule.clusterNodeId")!=null){
            theInstance.clusterNodeId = Integer.parseInt(haPropertiesFile.getProperty("mule.clusterNodeId"));
        }
        else
        {
            throw new InitialisationException(
                CoreMessages.createStaticMessage("Unable to initialise cluster without 'mule.clusterNodeId' property set."),
                theInstance);
        }


        // Optional: when absent from both sources, totalPartitions keeps its current value.
        if(System.getProperty("mule.clusterTotalPartitions")!=null){
            totalPartitions = Integer.parseInt(System.getProperty("mule.clusterTotalPartitions"));
        }
        else if(haPropertiesFile.getProperty("mule.clusterTotalPartitions")!=null){
            totalPartitions = Integer.parseInt(haPropertiesFile.getProperty("mule.clusterTotalPartitions"));
        }

        // Replaces any existing shared instance without disposing it, unlike the install path of
        // the five-argument create.
        instance = theInstance;
        instance.setSystemProperties();
        return true;
    }

    /**
     * Always installs the new manager as the shared instance.
     */
    public static synchronized GigaSpacesManager create(String clusterId, int nodeId, int clusterSize, int totalPartitions)
    {
        return create(clusterId, nodeId, clusterSize, totalPartitions, true);
    }

    /**
     * With install false, builds a detached manager and leaves the shared instance and system
     * properties alone. A positive totalPartitions still changes the static count. With install
     * true, an existing shared instance is disposed first.
     */
    public static synchronized GigaSpacesManager create(String clusterId, int nodeId, int clusterSize, int totalPartitions,
        boolean install)
    {
        if (install)
        {
            if (instance != null)
            {
                logger.warn("GigaSpace manager already exists.  Disposing of it...");
                instance.dispose();
                instance = null;
            }
        }

        GigaSpacesManager theInstance = new GigaSpacesManager();
        theInstance.clusterId = clusterId;
        theInstance.GSclusterName = "Mule-" + clusterId;
        theInstance.clusterNodeId = nodeId;
        theInstance.clusterSize = clusterSize;
        // Zero or a negative value keeps the current partition count.
        if (totalPartitions > 0)
        {
            GigaSpacesManager.totalPartitions = totalPartitions;
        }

        if (install)
        {
            instance = theInstance;
            instance.setSystemProperties();
        }

        return theInstance;
    }

    public static int getTotalPartition()
    {
        return totalPartitions;
    }

    public static GigaSpacesManager getInstance()
    {
        if (instance == null)
        {
            throw new IllegalStateException("There is no GigaSpaceManager!");
        }

        return instance;
    }

    public GigaSpacesPartition[] getPartitions()
    {
        // Empty array until initialise has built the partition manager.
        return partitionManager == null ? new GigaSpacesPartition[0] : partitionManager.getPartitions();
    }

    public ClusteredProxyProvider getClusterProxyProvider()
    {
        // Null until initialise runs.
        return partitionManager;
    }

    public static boolean hasInstance()
    {
        return instance != null;
    }

    /**
     * Needs GSclusterName, so it must follow a create call; any failure is rethrown as an
     * InitialisationException.
     */
    public void initialise() throws InitialisationException
    {

        logger.info("Initializing Mule HA Module...");

        // route java.util.logging output through SLF4J
        SLF4JBridgeHandler.install();

        logger.debug("Constructing embedded GigaSpace");
        try
        {
            AdminFactory factory = new AdminFactory().discoverUnmanagedSpaces().addGroups(GSclusterName);

            admin = factory.create();

            transactionManager = new DistributedJiniTxManagerConfigurer().defaultTimeout(TRANSACTION_TIMEOUT).transactionManager();

            // Nested transactions are enabled only when the configurer returned the distributed
            // Jini implementation.
            if (transactionManager instanceof DistributedJiniTransactionManager)
            {
                ((DistributedJiniTransactionManager) transactionManager).setNestedTransactionAllowed(true);
            }

            // Built after admin and transactionManager are set, because it is handed this manager.
            partitionManager = new GigaSpacesPartitionManager(this);
            partitionManager.initialise();

            // Hook up our transaction manager with the VM connector
            VMConnector.setXaResourceFactory(new XAResourceFactory()
            {
                @Override
                public XAResource create()
                {
                    // A fresh resource for each call, since each one tracks the status of a single
                    // transaction.
                    return new XaTransactionResource();
                }
            });

        }
        catch (Exception e)
        {
            boolean securityExceptionSeen = false;
            
            Throwable t = ExceptionHelper.unwrap(e);
            
            // Walks the cause chain from the unwrapped exception; a null or self-referencing cause
            // ends the walk so it cannot loop forever.
            while (true)
            {
                if (t instanceof SecurityException)
                {
                    securityExceptionSeen = true;
                    break;
                }

                Throwable cause = t.getCause();
                if (cause == null || (cause == t)) break;
                t = cause;
            }
            
            if (securityExceptionSeen)
            {
                licenseFailure = true;
            }

            // The original exception, not the unwrapped one, becomes the cause.
            throw new InitialisationException(new CannotCreateSpaceException("Cluster initialization failed", e), this);
        }
        logger.info("Embedded space created");
    }

    /**
     * Errors are logged and swallowed; a failure in partitionManager.dispose skips closing admin
     * and clearing the shared instance.
     */
    public void dispose()
    {
        logger.info("Disposing Mule HA Module...");
        try
        {
            if (partitionManager != null)
            {
                partitionManager.dispose();
            }

            if (admin != null)
            {
                admin.close();
                // Nulling admin makes a repeated dispose skip the close.
                admin = null;
            }

            // If we are disposing of the global instance, reset it
            if (this == instance)
            {
                instance = null;
            }
        }
        catch (Exception e)
        {
            logger.warn("Unable to destroy space ", e);
        }
    }

    private void setSystemProperties()
    {
        // export cluster settings as system properties
        System.setProperty("mule.clusterId", this.clusterId);
        System.setProperty("mule.clusterNodeId", clusterNodeId.toString());
        System.setProperty("mule.clusterSize", this.clusterSize.toString());
    }

    /**
     * Checks only that conf/gslicense.xml exists under mule.home, not its contents; throws
     * IOException when mule.home is unset.
     */
    public static boolean isLicensePresent() throws IOException
    {
        String muleHome = System.getProperty("mule.home");
        if (muleHome == null)
        {
            throw new IOException("Mule home is not set!");
        }
        File confDir = new File(muleHome, "conf");

        File license = new File(confDir, "gslicense.xml");

        return license.exists();
    }

    public boolean isPrimaryPollingInstance()
    {
        // Must follow initialise, since partitionManager is null before then.
        return partitionManager.isPrimaryPollingInstance();
    }

    public PlatformTransactionManager getTransactionManager()
    {
        return transactionManager;
    }

    /**
     * XA adapter mapping one Xid onto one transaction of the manager's transaction manager: start
     * opens it, prepare checks it, commit or rollback ends it. Because status and xid are fields,
     * one resource tracks one transaction at a time.
     */
    public class XaTransactionResource implements XAResource
    {
        private Xid xid;
        private TransactionStatus status;

        @Override
        public void commit(Xid xid, boolean onePhase) throws XAException
        {
            // Commit without a prior start fails with XAER_PROTO; a rollback-only status fails
            // with XAER_RMERR and stays set, so rollback can still end it.
            checkXid(xid);
            if (status == null)
            {
                throw new XAException(XAException.XAER_PROTO);
            }

            if (status.isRollbackOnly())
            {
                throw new XAException(XAException.XAER_RMERR);
            }

            transactionManager.commit(status);
            // Clearing status makes a repeated commit or rollback fail with XAER_PROTO.
            status = null;
        }

        @Override
        public void end(Xid xid, int flags) throws XAException
        {
            // Only suspension is refused; other end flags are accepted, and the work finishes at
            // commit or rollback.
            if ((flags & XAResource.TMSUSPEND) != 0)
            {
                throw new XAException("Clustered VM transactions do not support suspend/resume");
            }
        }

        @Override
        public void forget(Xid xid) throws XAException
        {
            // do nothing
        }

        @Override
        public int getTransactionTimeout() throws XAException
        {
            return TRANSACTION_TIMEOUT;
        }

        @Override
        public boolean isSameRM(XAResource xaResource) throws XAException
        {
            // Any two instances of this class count as the same resource manager.
            return xaResource instanceof XaTransactionResource;
        }

        @Override
        public int prepare(Xid xid) throws XAException
        {
            checkXid(xid);
            if (status == null)
            {
                throw new XAException(XAException.XAER_PROTO);
            }
            if (status.isRollbackOnly())
            {
                throw new XAException(XAException.XAER_RMERR);
            }

            return XAResource.XA_OK;
        }

        @Override
        public Xid[] recover(int flag) throws XAException
        {
            // Returns null, so no in-doubt transactions are reported for recovery.
            return null;
        }

        @Override
        public void rollback(Xid xid) throws XAException
        {
            checkXid(xid);
            if (status == null)
            {
                throw new XAException(XAException.XAER_PROTO);
            }

            transactionManager.rollback(status);
            status = null;
        }

        @Override
        public boolean setTransactionTimeout(int seconds) throws XAException
        {
            // Timeout changes are refused, so TRANSACTION_TIMEOUT stays in force.
            return false;
        }

        @Override
        public void start(Xid xid, int flags) throws XAException
        {
            // Starts a transaction with the default definition, replacing any status and xid from
            // an earlier start.
            status = transactionManager.getTransaction(null);
            this.xid = xid;
        }

        private void checkXid(Xid xid) throws XAException
        {
            // Any xid other than the one given to start fails with XAER_NOTA, including when start
            // was never called.
            if (!xid.equals(this.xid)) throw new XAException(XAException.XAER_NOTA);
        }
    }
}
