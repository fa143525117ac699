/*
 * Keeps policy definitions as files in the policies directory and tells registered listeners when
 * those files change on disk. The constructor gives a StandalonePoliciesWatcher a callback. That
 * callback turns file create and change events into parsed definitions for each listener's
 * onNewPolicy and onChangedPolicy, and turns delete events into onRemovedPolicy calls that carry
 * the file name. initialise, start, stop and dispose only forward to the watcher. load reads the
 * whole directory once, and store writes one definition through PoliciesDirectoryUtil.
 */
package com.garletia.module.policies.store;

import com.garletia.module.policies.InvalidPolicyDefinitionException;
import com.garletia.module.policies.PolicyDefinition;
import com.garletia.module.policies.PolicyDefinitionClassLoaderHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.log4j.Logger;
import org.mule.api.MuleException;
import org.mule.api.lifecycle.InitialisationException;

/**
 * Holds all policies from a watched base directory.
 * 
 * When a policy file in the watched directory is created, changed or deleted,
 * the registered listeners are notified.
 */
public class StandalonePoliciesFileStore extends AbstractPoliciesStore implements PoliciesStore {

    private static final Logger LOGGER = Logger.getLogger(StandalonePoliciesFileStore.class);
    /**
     * Listeners are notified in registration order, and addListener does not reject duplicates, so
     * a listener added twice gets each event twice.
     */
    private List<PoliciesStoreListener> listeners;
    private StandalonePoliciesWatcher watcher;
    private PoliciesDirectoryUtil policiesDirectoryUtil = new PoliciesDirectoryUtil();

    public StandalonePoliciesFileStore(PolicyDefinitionClassLoaderHolder policyDefinitionClassloaderHolder) {
        listeners = new ArrayList<PoliciesStoreListener>();
        watcher = new StandalonePoliciesWatcher(new FileAlterationListener() {
            // Only file events are acted on; the observer start and stop events and all directory
            // events are ignored.
            public void onStart(FileAlterationObserver fileAlterationObserver) {
                // Do Nothing
            }

            public void onDirectoryCreate(File file) {
                // Do Nothing
            }

            public void onDirectoryChange(File file) {
                // Do Nothing
            }

            public void onDirectoryDelete(File file) {
                // Do Nothing
            }

            public void onFileCreate(File file) {
                PolicyDefinition def = null;
                try {
                    def = policiesDirectoryUtil.getPolicyDefinition(file);
                    // A null result means the file yields no definition, so no listener is told
                    // about it.
                    if (def == null) {
                        return;
                    }

                    // An exception from parsing or from any listener ends this loop, so listeners
                    // after the failing one miss this policy; the error is only logged.
                    for (PoliciesStoreListener listener : getListeners()) {
                        listener.onNewPolicy(def);
                    }

                } catch (Exception e) {
                    LOGGER.error("Error applying new policy: " + file.getName(), e);
                }
            }

            public void onFileChange(File file) {
                PolicyDefinition def = null;
                try {
                    def = policiesDirectoryUtil.getPolicyDefinition(file);
                    if (def == null) {
                        return;
                    }

                    for (PoliciesStoreListener listener : getListeners()) {
                        listener.onChangedPolicy(def);
                    }

                } catch (Exception e) {
                    LOGGER.error("Error updating policy: " + file.getName(), e);
                }
            }

            // The file no longer exists, so nothing is parsed and listeners receive only its name.
            public void onFileDelete(File file) {
                try {
                    for (PoliciesStoreListener listener : getListeners()) {
                        listener.onRemovedPolicy(file.getName());
                    }
                } catch (Exception e) {
                    LOGGER.error("Error removing policy: " + file.getName(), e);
                }

            }

            public void onStop(FileAlterationObserver fileAlterationObserver) {
                // Do Nothing
            }
        }, policyDefinitionClassloaderHolder);

    }

    /**
     * Loads all the policies found in the policies folder. Policies that fail
     * to parse are logged and skipped.
     * 
     * @return the successfully parsed policies
     */
    @Override
    public Collection<PolicyDefinition> load() {
        Collection<PolicyDefinition> policies = new ArrayList<PolicyDefinition>();

        try {
            File[] xmls = policiesDirectoryUtil.getStoredPolicies();
            // Each file is parsed with the PolicyDefinition constructor directly, and an invalid
            // file is logged and skipped: five files with one invalid give four policies. A
            // directory read error returns what was collected so far, which is an empty collection
            // here.
            for (File xml : xmls) {
                try {
                    policies.add(new PolicyDefinition(xml));
                } catch (InvalidPolicyDefinitionException ipe) {
                    LOGGER.error("Parsing of policy " + xml.getName() + " failed due to " + ipe.getMessage(), ipe);
                }
            }
        } catch (IOException ioe) {
            LOGGER.error("Error reading policies from directory. Reason: " + ioe.getMessage());
        }

        return policies;
    }

    @Override
    public void addListener(PoliciesStoreListener listener) {
        listeners.add(listener);
    }

    @Override
    public List<PoliciesStoreListener> getListeners() {
        return listeners;
    }

    @Override
    public void store(PolicyDefinition policyDefinition) {
        try {
            // The policy's own name is used as the file key. Any Throwable, Errors included, is
            // logged and swallowed, so the caller gets no sign that the write failed.
            policiesDirectoryUtil.storePolicyDefinition(policyDefinition.getName(), policyDefinition);
        } catch (Throwable e) {
            LOGGER.error("Error storing policy " + policyDefinition.getName() + ". Reason: " + e.getMessage(), e);
        }
    }

    @Override
    public void dispose() {
        watcher.dispose();
    }

    @Override
    public void initialise() throws InitialisationException {
        watcher.initialise();
    }

    @Override
    public void start() throws MuleException {
        watcher.start();
    }

    @Override
    public void stop() throws MuleException {
        watcher.stop();
    }
}
