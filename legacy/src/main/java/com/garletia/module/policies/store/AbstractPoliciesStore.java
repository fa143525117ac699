/*
 * Keeps policy definitions in a cache supplied by a subclass, mirrors them as policy files on disk
 * and tells registered listeners when policies are added, changed or removed. API entries are
 * keyed by ApiKey and offline entries by file name; the upsert and remove paths diff entries,
 * write or delete files through PoliciesDirectoryUtil, and update GateKeeper for APIs. Valid
 * policies are written to the policies folder and invalid ones to the failed folder. A file
 * watcher feeds hand-made file creates, changes and deletes back into the cache: offline files are
 * accepted, while online files are deleted or rewritten from the cache. Add and update
 * notifications run on a single background thread, remove notifications on the caller's thread,
 * and start, stop and dispose drive the watcher.
 */
package com.garletia.module.policies.store;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.garletia.module.autodiscovery.utils.ApiKey;
import com.garletia.module.autodiscovery.utils.UnknownApiKey;
import com.garletia.module.policies.PolicyDefinition;
import com.garletia.module.policies.PolicyDefinitionClassLoaderHolder;
import com.garletia.module.policies.config.spring.PolicyRegistry;
import com.garletia.module.policies.lifecyle.GateKeeper;
import com.garletia.module.policies.manager.MuleContextPoliciesHelper;
import com.garletia.module.policies.store.cache.PolicyDefinitionsCache;
import com.garletia.module.policies.store.entry.ApiPoliciesEntry;
import com.garletia.module.policies.store.entry.OfflinePolicyEntry;
import com.garletia.module.policies.store.entry.PolicyDefinitionEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.log4j.Logger;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.util.concurrent.NamedThreadFactory;

/**
 * Every read and write below calls policyCache() afresh, so a subclass has to return the same
 * cache instance on each call for state to stay consistent.
 */
public abstract class AbstractPoliciesStore implements PoliciesStore {

    private static final Logger LOGGER = Logger.getLogger(AbstractPoliciesStore.class);
    private StandalonePoliciesWatcher watcher;
    /**
     * addListener appends without checking for duplicates, so a listener added twice is notified
     * twice.
     */
    private List<PoliciesStoreListener> listeners = new ArrayList<>();
    private PoliciesDirectoryUtil policiesDirectoryUtil = new PoliciesDirectoryUtil();
    /**
     * One worker thread runs add and update notifications in the order they were queued; remove
     * notifications bypass this queue, so a remove can reach listeners before an add that was
     * queued earlier.
     */
    private ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1,
            new NamedThreadFactory("agw-policy-notifier"));
    /**
     * Shared GateKeeper instance; its isEnabled flag decides whether online policy files found
     * while loading are kept or deleted.
     */
    private GateKeeper gateKeeper = GateKeeper.instance();

    /**
     * Only builds the watcher around this store's file callbacks; no file events arrive until
     * start() is called.
     */
    public AbstractPoliciesStore(PolicyDefinitionClassLoaderHolder policyDefinitionClassloaderHolder) {
        watcher = new StandalonePoliciesWatcher(createFileAlterationListener(), policyDefinitionClassloaderHolder);
    }

    protected abstract PolicyDefinitionsCache policyCache();

    @Override
    public Collection<PolicyDefinitionEntry> load() {
        return policyCache().getAll();
    }

    @Override
    public Collection<PolicyDefinitionEntry> loadApis() {
        // Keeps only online entries and copies them into a new HashSet, so entries equal by equals
        // collapse into one and order is lost, unlike load(), which returns the cache's own
        // collection.
        return Sets.newHashSet(Iterables.filter(policyCache().getAll(), new Predicate<PolicyDefinitionEntry>() {
            @Override
            public boolean apply(PolicyDefinitionEntry input) {
                return input.isOnline();
            }
        }));
    }

    @Override
    public boolean containsApi(ApiKey apiKey) {
        return policyCache().containsKey(apiKey);
    }

    @Override
    public boolean removeEntryNoPropagation(PolicyDefinitionEntry entry) {
        // Non-API entries are treated as offline policies whose key is the file name as a String;
        // neither branch touches the cache.
        if (entry instanceof ApiPoliciesEntry) {
            return removeApiNoPropagation((ApiKey) entry.getKey(), entry.getPolicyDefinitions());
        } else {
            return removeOfflinePolicy(entry);
        }
    }

    /**
     * Returns GateKeeper's answer, not whether any file was deleted; each policy file is removed
     * from whichever folder holds it, and listeners hear of it only when it sat in the valid
     * folder.
     */
    private synchronized boolean removeApiNoPropagation(ApiKey apiKey, List<PolicyDefinition> policyDefinitions) {
        LOGGER.debug("Removing API policy entry " + apiKey);
        boolean removed = gateKeeper.removeApi(apiKey);
        for (PolicyDefinition policyDefinition : policyDefinitions) {
            String policyName = policyDefinition.getName();

            if (removeFile(policyName)) {
                notifyRemove(policyName);
            }
        }
        return removed;
    }

    @Override
    public boolean removeApi(ApiKey apiKey) {
        PolicyDefinitionEntry policyDefinitionEntry = policyCache().get(apiKey);
        // Only a cache hit counts as removed; the result ignores what GateKeeper reports.
        boolean entryRemoved = policyDefinitionEntry != null;

        if (entryRemoved) {
            policyCache().removeApi(apiKey);
            removeApiNoPropagation(apiKey, policyDefinitionEntry.getPolicyDefinitions());
        }

        return entryRemoved;
    }

    @Override
    public boolean forceRemoveApi(ApiKey apiKey, MuleContext muleContext) {
        boolean entryRemoved = removeApi(apiKey);

        // When the cache has no entry, the policies actually applied in the Mule context are
        // searched instead; for example, if two applied registries carry this ApiKey, both
        // definitions' files are removed and true is returned.
        if (!entryRemoved) {
            List<PolicyDefinition> policyDefinitionsToRemove = new ArrayList<>();
            Map<String, PolicyRegistry> appliedPoliciesRegistries = MuleContextPoliciesHelper.getAppliedPoliciesRegistries(muleContext);
            for (PolicyRegistry policyRegistry : appliedPoliciesRegistries.values()) {
                if (apiKey.equals(policyRegistry.getPolicyDefinition().getApiKey())) {
                    policyDefinitionsToRemove.add(policyRegistry.getPolicyDefinition());
                }
            }

            if (!policyDefinitionsToRemove.isEmpty()) {
                removeApiNoPropagation(apiKey, policyDefinitionsToRemove);
                entryRemoved = true;
            }
        }

        return entryRemoved;
    }

    /**
     * Tries the valid folder first and announces the removal; otherwise returns whether the failed
     * folder held the file, without notifying, because notifyAdd never announces invalid policies.
     */
    private boolean removeOfflinePolicy(PolicyDefinitionEntry entry) {
        String policyFileName = (String) entry.getKey();
        LOGGER.debug("Removing Offline policy entry " + policyFileName);
        if (getPoliciesDirectoryUtil().removePolicy(policyFileName)) {
            notifyRemove(policyFileName);
            return true;
        }
        return getPoliciesDirectoryUtil().removeFailedPolicy(policyFileName);
    }

    @Override
    public PolicyDefinitionEntry getApi(ApiKey apiKey) {
        return policyCache().get(apiKey);
    }

    @Override
    public PolicyDefinition load(String policyName) {
        PolicyDefinition policy = policyCache().getPolicyDefinition(policyName);
        // For a name missing from the cache, the failed folder is read instead; that definition is
        // constructed from the file but, unlike parsePolicyFile, parse() is not called on it.
        return policy != null ? policy : failedPolicyDefinition(policyName);
    }

    /**
     * Sorts one policy file while loading: offline policies go straight into the cache, online
     * ones are grouped by ApiKey in onlinePoliciesPerApi for the caller to build entries from, and
     * a file that fails to parse is skipped.
     */
    protected void loadCacheEntryFromPolicyFile(Map<ApiKey, List<PolicyDefinition>> onlinePoliciesPerApi, File policyFile) {
        PolicyDefinition policyDefinition = parsePolicyFile(policyFile);
        if (policyDefinition != null) {
            if (!policyDefinition.isOnline()) {
                policyCache().upsert(new OfflinePolicyEntry(policyDefinition));
            } else {
                if (gateKeeper.isEnabled()) {
                    // online policy files are removed when GateKeeper is enabled
                    removeFile(policyFile.getName());
                } else {
                    // Online policies without an ApiKey are grouped under UnknownApiKey.
                    ApiKey apiKey = sanitizeApiKey(policyDefinition.getApiKey());

                    // Two files for the same API end up in one list, in the order this method was
                    // called for them.
                    if (!onlinePoliciesPerApi.containsKey(apiKey)) {
                        onlinePoliciesPerApi.put(apiKey, new ArrayList<PolicyDefinition>());
                    }
                    onlinePoliciesPerApi.get(apiKey).add(policyDefinition);
                }
            }
        }
    }

    private ApiKey sanitizeApiKey(ApiKey apiKey) {
        if (apiKey == null) {
            apiKey = UnknownApiKey.key();
        }
        return apiKey;
    }

    @Override
    public void upsert(PolicyDefinitionEntry policyDefinitionEntry) {
        try {
            // The old entry is read before the finally block overwrites the cache, because
            // upsertNoPropagation diffs new against old to decide which files to add, rewrite or
            // delete.
            upsertNoPropagation(policyDefinitionEntry, policyCache().get(policyDefinitionEntry.getKey()));
        } finally {
            // cache upsert is done always, even when the upsertNoPropagation throws an exception
            policyCache().upsert(policyDefinitionEntry);
        }
    }

    @Override
    public void upsertNoPropagation(PolicyDefinitionEntry newPolicyDefinitionEntry,
            PolicyDefinitionEntry oldPolicyDefinitionEntry) {
        // A null old entry makes every new definition count as added.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s policy entry: %s",
                    oldPolicyDefinitionEntry == null ? "Adding" : "Updating", newPolicyDefinitionEntry));
        }

        // GateKeeper hears only of online entries whose definitions are all valid; file writes
        // below still happen for invalid definitions, into the failed folder.
        if (newPolicyDefinitionEntry.isOnline() && newPolicyDefinitionEntry.allValid()) {
            // new API policies
            gateKeeper.updateApiTargetPolicies(newPolicyDefinitionEntry);
        }

        List<PolicyDefinition> currentDefinitions = getCurrentPolicyDefinitions(oldPolicyDefinitionEntry);

        for (PolicyDefinition newPolicyDefinition : newPolicyDefinitionEntry.getPolicyDefinitions()) {
            // Definitions are matched by name only.
            PolicyDefinition currentPolicyDefinition = getCurrentPolicyDefinition(currentDefinitions, newPolicyDefinition);

            // Each incoming name is dropped from the UnknownApiKey entry, so a policy first loaded
            // without an ApiKey leaves that group once it arrives under a real entry.
            removeFromUnknownApiEntryIfPresent(newPolicyDefinition);

            if (currentPolicyDefinition == null) {
                storeFile(newPolicyDefinition);
                notifyAdd(newPolicyDefinition);
            }
            // A match with equal definition text causes no file write and no notification.
            if (currentPolicyDefinition != null &&
                    !currentPolicyDefinition.getDefinition().equals(newPolicyDefinition.getDefinition())) {
                // policy has changed
                if (currentPolicyDefinition.isValid() != newPolicyDefinition.isValid()) {
                    // the policy is being moved from failing to successful or viceversa. It has to be removed from the original folder
                    String policyName = currentPolicyDefinition.getName();
                    // Valid and failed policies live in separate folders, so the old file has to
                    // go before the new one is stored; since notifyUpdate skips invalid policies,
                    // a valid-to-failed move reaches listeners only as this remove.
                    if (removeFile(policyName)) {
                        notifyRemove(policyName);
                    }
                }

                storeFile(newPolicyDefinition);
                notifyUpdate(newPolicyDefinition);
            }
        }

        // policy has been removed
        List<String> currentNames = getPolicyNames(currentDefinitions);
        // currentNames is a fresh list, so removeAll leaves the old entry untouched; for current
        // [a, b, c] and new [b, d], it becomes [a, c], and those files are deleted.
        currentNames.removeAll(getPolicyNames(newPolicyDefinitionEntry.getPolicyDefinitions()));

        for (String policyName : currentNames) {
            if (removeFile(policyName)) {
                notifyRemove(policyName);
            }
        }
    }

    /**
     * Rewrites the unknown entry only when a definition was filtered out: unknown [p1, p2] with
     * incoming p2 is upserted as [p1], while incoming p3 changes nothing. An entry emptied this
     * way stays in the cache with no definitions.
     */
    private void removeFromUnknownApiEntryIfPresent(final PolicyDefinition policyDefinition) {
        PolicyDefinitionEntry unknownApiEntry = policyCache().get(UnknownApiKey.key());
        if (unknownApiEntry != null) {
            ArrayList<PolicyDefinition> updatedDefinitions = Lists.newArrayList(Iterables.filter(unknownApiEntry.getPolicyDefinitions(),
                    new Predicate<PolicyDefinition>() {
                        @Override
                        public boolean apply(PolicyDefinition input) {
                            return !policyDefinition.getName().equals(input.getName());
                        }
                    }));

            if (updatedDefinitions.size() != unknownApiEntry.getPolicyDefinitions().size()) {
                policyCache().upsert(new ApiPoliciesEntry(UnknownApiKey.key(), updatedDefinitions));
            }
        }
    }

    private List<String> getPolicyNames(List<PolicyDefinition> policyDefinitions) {
        List<String> policyNames = new ArrayList<>();
        for (PolicyDefinition policyDefinition : policyDefinitions) {
            policyNames.add(policyDefinition.getName());
        }
        return policyNames;
    }

    private PolicyDefinition getCurrentPolicyDefinition(List<PolicyDefinition> currentDefinitions,
                                                        final PolicyDefinition newPolicyDefinition) {
        // Returns the first definition with the same name, or null when none matches.
        return Iterables.find(currentDefinitions, new Predicate<PolicyDefinition>() {
            @Override
            public boolean apply(PolicyDefinition input) {
                return newPolicyDefinition.getName().equals(input.getName());
            }
        }, null);
    }

    private List<PolicyDefinition> getCurrentPolicyDefinitions(PolicyDefinitionEntry policyDefinitionEntry) {
        List<PolicyDefinition> currentDefinitions = new ArrayList<>();
        // The old entry's own list is returned, not a copy; callers here only read it.
        if (policyDefinitionEntry != null) {
            currentDefinitions = policyDefinitionEntry.getPolicyDefinitions();
        }
        return currentDefinitions;
    }

    /**
     * True only when the file sat in the valid folder; a failed-folder deletion is still attempted
     * but reports false, so callers notify only about policies listeners were told of.
     */
    public boolean removeFile(final String policyName) {
        LOGGER.debug("Removing policy " + policyName);
        if (getPoliciesDirectoryUtil().removePolicy(policyName)) {
            return true;
        }
        getPoliciesDirectoryUtil().removeFailedPolicy(policyName);
        return false;
    }

    protected boolean containsFile(String policyName) {
        return policiesDirectoryUtil.existsPolicy(policyName);
    }

    @Override
    public void addListener(PoliciesStoreListener listener) {
        listeners.add(listener);
    }

    @Override
    public void start() throws MuleException {
        watcher.start();
    }

    @Override
    public void stop() throws MuleException {
        // The watcher stops first so no new file events are queued; shutdown still lets already
        // queued notifications run.
        watcher.stop();
        executorService.shutdown();
    }

    @Override
    public void dispose() {
        watcher.dispose();
    }

    /**
     * Read errors yield null, which every caller here treats as a file to skip.
     */
    protected PolicyDefinition parsePolicyFile(File file)
    {
        try
        {
            PolicyDefinition policy = new PolicyDefinition(file);
            policy.parse();
            return policy;
        }
        catch (IOException e)
        {
            LOGGER.error("Parsing of policy " + file.getName() + " failed due to " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Write errors are logged and not rethrown, so callers go on to notify even when no file was
     * written.
     */
    protected void storeFile(PolicyDefinition policyDefinition) {
        try {
            if (policyDefinition.isValid()) {
                policiesDirectoryUtil.storePolicy(policyDefinition.getName(), policyDefinition.getDefinition());
            } else {
                policiesDirectoryUtil.storeFailedPolicy(policyDefinition.getName(), policyDefinition.getDefinition());
            }
        } catch (IOException e) {
            LOGGER.error("Error storing policy " + policyDefinition.getName() + ". Reason: " + e.getMessage(), e);
        }
    }

    /**
     * Null when no failed file exists or it cannot be read; the cause is unwrapped only for the
     * log.
     */
    protected PolicyDefinition failedPolicyDefinition(String policyName) {
        File failedPolicyFile = getPoliciesDirectoryUtil().getFailedPolicyFile(policyName);
        if (failedPolicyFile != null) {
            try {
                return new PolicyDefinition(failedPolicyFile);
            } catch (IOException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                LOGGER.error("Error reading failed policy " + policyName + " due to " + cause.getMessage(), cause);
                return null;
            }
        }
        return null;
    }

    private void notifyAdd(final PolicyDefinition policyDefinition) {
        // Invalid policies are never announced; the listener loop runs later on the notifier
        // thread with the captured definition.
        if (policyDefinition.isValid()) {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    for (PoliciesStoreListener listener : listeners) {
                        listener.onNewPolicy(policyDefinition);
                    }
                }
            });
        }
    }

    private void notifyUpdate(final PolicyDefinition policyDefinition) {
        if (policyDefinition.isValid()) {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    for (PoliciesStoreListener listener : listeners) {
                        listener.onChangedPolicy(policyDefinition);
                    }
                }
            });
        }
    }

    private void notifyRemove(String policyName) {
        // Runs at once on the caller's thread and applies no validity check.
        for (PoliciesStoreListener listener : listeners) {
            listener.onRemovedPolicy(policyName);
        }
    }

    private FileAlterationListener createFileAlterationListener() {

        return new FileAlterationListenerAdaptor() {
            @Override
            public void onFileCreate(File file) {
                LOGGER.debug("A policy file creation detected as " + file.getAbsolutePath());
                // skip loading if policy already exists
                if (!policyCache().containsPolicyDefinition(file.getName())) {
                    PolicyDefinition definition = parsePolicyFile(file);
                    if (definition != null) {
                        // An invalid offline file stays on disk but is neither cached nor
                        // announced; an online file placed here by hand is deleted from the valid
                        // folder.
                        if (!definition.isOnline()) {
                            if (definition.isValid()) {
                                policyCache().upsert(new OfflinePolicyEntry(definition));
                                notifyAdd(definition);
                            }
                        } else {
                            LOGGER.warn("Online policies cannot be added directly to the policies folder. Removing: " + file.getAbsolutePath());
                            getPoliciesDirectoryUtil().removePolicy(file.getName());
                        }
                    }
                }
            }

            @Override
            public void onFileChange(File file) {
                LOGGER.debug("A policy file update detected as " + file.getAbsolutePath());
                String policyName = file.getName();
                PolicyDefinition currentDefinition = policyCache().getPolicyDefinition(policyName);
                PolicyDefinition updatedDefinition = parsePolicyFile(file);
                // Only names already in the cache are handled; an unknown file or one that fails
                // to parse is ignored.
                if (currentDefinition != null && updatedDefinition != null) {
                    if (!updatedDefinition.isOnline()) {
                        // An offline file edited into an invalid state leaves the previous
                        // definition in the cache.
                        if (updatedDefinition.isValid()) {
                            policyCache().upsert(new OfflinePolicyEntry(updatedDefinition));
                            notifyUpdate(updatedDefinition);
                        }
                    } else {
                        // online policy can't be updated directly, just restore the stored file to reflect the actual policy configuration
                        LOGGER.warn("Online policies cannot be modified directly in the policies folder. Restoring: " + file.getAbsolutePath());
                        storeFile(currentDefinition);
                    }
                }
            }

            @Override
            public void onFileDelete(File file) {
                LOGGER.debug("A policy file removal detected as " + file.getAbsolutePath());
                String policyName = file.getName();
                PolicyDefinition currentDefinition = policyCache().getPolicyDefinition(policyName);
                // Deleting an invalid offline policy's file leaves its definition in the cache; an
                // online one is rewritten from the cached copy.
                if (currentDefinition != null) {
                    if(!currentDefinition.isOnline()) {
                        if (currentDefinition.isValid()) {
                            policyCache().removeOfflinePolicy(policyName);
                            notifyRemove(policyName);
                        }
                    } else {
                        // online policy can't be deleted directly, just restore the stored file to reflect the actual policy configuration
                        LOGGER.warn("Online policies cannot be deleted directly from the policies folder. Restoring: " + file.getAbsolutePath());
                        storeFile(currentDefinition);
                    }
                }
            }
        };
    }

    /**
     * Removal and failed-file lookup go through this getter, while storeFile and containsFile read
     * the field directly, so overriding it affects only the former.
     */
    protected PoliciesDirectoryUtil getPoliciesDirectoryUtil() {
        return policiesDirectoryUtil;
    }

    /**
     * Gives subclasses access to the watcher built in the constructor.
     */
    protected StandalonePoliciesWatcher getWatcher() {
        return watcher;
    }

}
