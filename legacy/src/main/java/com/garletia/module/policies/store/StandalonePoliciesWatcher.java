/*
 * Polls the policies directory for added, changed or deleted ".xml" files using commons-io's
 * FileAlterationMonitor, passing each event to the FileAlterationListener given to the
 * constructor. initialise() must run before start(), because it builds the monitor. If the
 * directory cannot be created, initialise() logs and returns without a monitor; a later start()
 * then fails inside its try block and only logs the error.
 */
package com.garletia.module.policies.store;

import com.garletia.gateway.policies.PoliciesPropertiesUtils;
import com.garletia.module.policies.PolicyDefinitionClassLoaderHolder;

import java.io.File;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.log4j.Logger;
import org.mule.api.MuleException;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;

/**
 * Single class that monitors changes at the policy definition directory.
 */
public class StandalonePoliciesWatcher implements Initialisable, Startable, Stoppable, Disposable {

    private static final Logger LOGGER = Logger.getLogger(StandalonePoliciesWatcher.class);

    /*100 millis*/
    private static final long POLLING_INTERVAL = 100;

    private FileAlterationMonitor monitor;
    private FileAlterationListener listener;
    private PolicyDefinitionClassLoaderHolder policyDefinitionClassloaderHolder;
    private PoliciesDirectoryUtil policiesDirectoryUtil;

    public StandalonePoliciesWatcher(FileAlterationListener listener, PolicyDefinitionClassLoaderHolder policyDefinitionClassloaderHolder) {
        this.policiesDirectoryUtil = new PoliciesDirectoryUtil();
        this.listener = listener;
        this.policyDefinitionClassloaderHolder = policyDefinitionClassloaderHolder;
    }

    @Override
    public void initialise() {
        File policiesFolder;
        try {
            policiesFolder = policiesDirectoryUtil.getDirectory();
        } catch (IllegalArgumentException e) {
            LOGGER.error("Unable to locate policies directory. Reason: " + e.getMessage());
            return;
        }

        // The suffix filter means only ".xml" files raise events, matching what
        // PoliciesDirectoryUtil.getPolicyFiles() lists at startup.
        FileAlterationObserver observer = new FileAlterationObserver(policiesFolder, FileFilterUtils.suffixFileFilter(".xml"));

        observer.addListener(listener);
        // The interval is in milliseconds, as FileAlterationMonitor expects.
        monitor = new FileAlterationMonitor(getPollingInterval());
        monitor.addObserver(observer);
        // Listener callbacks run on this monitor thread, so setting its context class loader from
        // the holder lets the policy classes resolve there.
        monitor.setThreadFactory(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setName("agw-policy-watcher");
                t.setContextClassLoader(policyDefinitionClassloaderHolder.getClassLoader());
                return t;
            }
        });
    }

    /**
     * A property value of "500" gives 500 ms. An unset property, or one that Long.valueOf rejects
     * such as "abc" or " 500", falls back to 100 ms; the unparsable case also logs a warning.
     */
    private long getPollingInterval() {
        String pollingInterval = PoliciesPropertiesUtils.getPoliciesPollingInterval();

        if (pollingInterval != null) {
            try {
                return Long.valueOf(pollingInterval);
            } catch (NumberFormatException nfe) {
                LOGGER.warn("Error reading polling interval property", nfe);
                return POLLING_INTERVAL;
            }
        }
        return POLLING_INTERVAL;
    }

    /**
     * Nothing is released here, because the monitor thread is ended in stop().
     */
    @Override
    public void dispose() {
    }

    @Override
    public void start() throws MuleException {
        try {
            if (LOGGER.isDebugEnabled()) {
                // getDirectory() may create the folder again at this point.
                LOGGER.debug("Policy monitor started at " + policiesDirectoryUtil.getDirectory().getCanonicalPath());
            }
            monitor.start();

        } catch (Exception e) {
            LOGGER.error("Error starting policies monitor. Reason: " + e.getMessage());
        }
    }

    @Override
    public void stop() throws MuleException {
        // monitor stays null if initialise() never ran or returned early, so stop() then does
        // nothing.
        if (monitor != null) {
            try {
                monitor.stop();
            } catch (Exception e) {
                LOGGER.error("Error stopping monitor.", e);
            }
        }
    }

}
