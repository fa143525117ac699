/*
 * Keeps, per API, the set of policy keys that must be applied before the API's HTTP listener may
 * run, and starts or stops the listeners of tracked flows as policies come and go.
 * updateEnabledStatus reads the mode and clears all tracking state. policyApplied, policyRemoved
 * and updateApiTargetPolicies then change the applied or required sets, and each re-checks which
 * not-yet-enabled APIs now have every required key applied. Tracked APIs are the
 * AutoDiscoverySourceMetadata objects in each Mule context's registry. Starting one unblocks its
 * flow through InjectionUtils and then starts its listener; stopping only stops the listener. All
 * state lives in one shared instance.
 */
package com.garletia.module.policies.lifecyle;

import com.garletia.module.autodiscovery.AutoDiscoverySourceMetadata;
import com.garletia.module.autodiscovery.utils.ApiKey;
import com.garletia.module.policies.PolicyDefinition;
import com.garletia.module.policies.store.entry.PolicyDefinitionEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.construct.Flow;
import org.mule.module.http.api.listener.HttpListener;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.application.Application;

/**
 * GateKeeper aims to prevent APIs from being available until all its policies
 * have been applied. This prevents requests from being made to the API before
 * its policies are applied.
 */
public class GateKeeper
{

    public static final String GATEKEEPER_PROPERTY = "anypoint.platform.gatekeeper";
    private static final Logger LOGGER = Logger.getLogger(GateKeeper.class);
    /**
     * Created eagerly; the private constructor leaves instance() as the only way to reach the
     * shared state.
     */
    private static final GateKeeper instance = new GateKeeper();
    /**
     * The target policies per API
     */
    private final Map<ApiKey, Set<String>> targetApiPolicies = new ConcurrentHashMap<>();
    /**
     * The policies currently applied in the application
     */
    private final Set<String> appliedPolicies = new CopyOnWriteArraySet<>();
    /**
     * The enabled APIs (policies applied)
     */
    private final Set<ApiKey> enabledApis = new CopyOnWriteArraySet<>();
    /**
     * APIs already given an offline start by tryOfflineStart; the mark is dropped when the API is
     * removed or blocked, or when its listener is stopped.
     */
    private final Set<ApiKey> offlineApis = new CopyOnWriteArraySet<>();
    /**
     * Must be set before updateApiTargetPolicies or removeApi runs in a non-disabled mode, because
     * both walk its applications.
     */
    private DeploymentService deploymentService;
    /**
     * Starts as DISABLED, so the policy-tracking methods return early until updateEnabledStatus
     * has run.
     */
    private Mode mode = Mode.DISABLED;

    private GateKeeper()
    {
    }

    public static GateKeeper instance()
    {
        return instance;
    }

    public boolean isDisabled()
    {
        return mode == Mode.DISABLED;
    }

    public boolean isEnabled()
    {
        return !isDisabled();
    }

    public void setDeploymentService(DeploymentService deploymentService)
    {
        this.deploymentService = deploymentService;
    }

    public void updateEnabledStatus()
    {
        // A missing property means STRICT, and the value is trimmed, so " flexible " becomes
        // FLEXIBLE through toUpperCase; "false" maps to DISABLED, and any other unknown value
        // falls back to STRICT in the catch.
        String modeString = StringUtils.trimToEmpty(System.getProperty(GateKeeper.GATEKEEPER_PROPERTY, Mode.STRICT.name()));
        if (modeString.equalsIgnoreCase("false"))
        {
            modeString = Mode.DISABLED.name();
        }
        try
        {
            this.mode = Mode.valueOf(modeString.toUpperCase());
        }
        catch (IllegalArgumentException e)
        {
            this.mode = Mode.STRICT;
        }
        // Every call, even one that keeps the same mode, discards all required, applied, enabled
        // and offline tracking, so API requirements must be registered again afterwards.
        resetStatus();
        LOGGER.debug("GateKeeper Mode: " + mode);
    }

    private void resetStatus()
    {
        this.targetApiPolicies.clear();
        this.appliedPolicies.clear();
        this.enabledApis.clear();
        this.offlineApis.clear();
    }

    public void policyApplied(PolicyDefinition policy, MuleContext muleContext)
    {
        if (isDisabled())
        {
            return;
        }
        // Keys combine name and content hash, so a policy re-applied with changed content adds a
        // new key, and the old key stays until policyRemoved is called with the old definition.
        this.appliedPolicies.add(policyKey(policy));
        // Only APIs tracked in this context can be started here, even though the required sets
        // cover every API.
        checkBlockedApis(muleContext);
    }

    public void policyRemoved(PolicyDefinition policy, MuleContext muleContext)
    {
        if (isDisabled())
        {
            return;
        }
        this.appliedPolicies.remove(policyKey(policy));
        checkBlockedApis(muleContext);
    }

    /**
     * Used when requirements change without a known context, so every deployed application's
     * tracked APIs get a chance to start.
     */
    private void checkBlockedApis()
    {
        Collection<Application> applications = deploymentService.getApplications();
        for (Application application : applications)
        {
            checkBlockedApis(application.getMuleContext());
        }
    }

    private void checkBlockedApis(MuleContext muleContext)
    {
        // Walks a snapshot copy, so entries added or removed while APIs are being started do not
        // change this pass.
        for (Map.Entry<ApiKey, Set<String>> apiPolicies : new HashSet<>(this.targetApiPolicies.entrySet()))
        {
            if (!enabledApis.contains(apiPolicies.getKey()))
            {
                // An empty required set passes at once; with required {a|h1, b|h2} and applied
                // {a|h1}, the API stays blocked until b|h2 is applied.
                if (appliedPolicies.containsAll(apiPolicies.getValue()))
                {
                    //Start API!
                    startTrackedApi(apiPolicies.getKey(), muleContext);
                }
            }
        }
    }

    public void updateApiTargetPolicies(PolicyDefinitionEntry policyDefinitionEntry)
    {
        // This check comes before the mode check, so an offline entry throws even when the
        // gatekeeper is disabled.
        if (!policyDefinitionEntry.isOnline())
        {
            throw new IllegalArgumentException("Only online policies can be handled by GateKeeper");
        }
        // Once an API is enabled its requirements are frozen, and updates are ignored until
        // removeApi or a block clears the enabled mark.
        if (isDisabled() || enabledApis.contains(policyDefinitionEntry.getKey()))
        {
            return;
        }
        Set<String> policyIds = new CopyOnWriteArraySet<>();
        for (PolicyDefinition policy : policyDefinitionEntry.getPolicyDefinitions())
        {
            policyIds.add(policyKey(policy));
        }
        // Replaces any earlier requirement set for the key; the cast expects the entry key to be
        // an ApiKey.
        targetApiPolicies.put((ApiKey) policyDefinitionEntry.getKey(), policyIds);
        checkBlockedApis();
    }

    /**
     * Returns true only if requirements were tracked for the key, but the listeners of matching
     * tracked APIs are stopped in every application either way.
     */
    public boolean removeApi(ApiKey apiKey)
    {
        if (isDisabled())
        {
            return false;
        }
        Set<String> remove = targetApiPolicies.remove(apiKey);
        enabledApis.remove(apiKey);
        offlineApis.remove(apiKey);
        stopTrackedApis(apiKey);
        return remove != null;
    }

    private String policyKey(PolicyDefinition policy)
    {
        return String.format("%s|%s", policy.getName(), policy.getContentHash());
    }

    private void stopTrackedApis(ApiKey apiKey)
    {
        Collection<Application> applications = deploymentService.getApplications();
        for (Application application : applications)
        {
            Collection<AutoDiscoverySourceMetadata> trackedApis = getTrackedApis(application.getMuleContext());
            for (AutoDiscoverySourceMetadata trackedApi : trackedApis)
            {
                if (apiKey.equals(trackedApi.getApiKey()))
                {
                    stopTrackedApiFlowListener(trackedApi);
                }
            }
        }
    }

    /**
     * Returns the key of every tracked API in the application, even when disabled and nothing is
     * stopped. When enabled, an API registered with an empty requirement set is unblocked and
     * marked enabled instead of stopped; an API with no registration (null) or with pending
     * requirements has its listener stopped.
     */
    public List<ApiKey> stopTrackingFlowListeners(Application application)
    {
        List<ApiKey> apiKeys = new ArrayList<>();
        Collection<AutoDiscoverySourceMetadata> trackedApis = getTrackedApis(application.getMuleContext());
        for (AutoDiscoverySourceMetadata trackedApi : trackedApis)
        {
            ApiKey apiKey = trackedApi.getApiKey();
            apiKeys.add(apiKey);
            if (isEnabled())
            {
                Set<String> requiredPolicies = targetApiPolicies.get(apiKey);
                if (requiredPolicies != null && requiredPolicies.isEmpty())
                {
                    LOGGER.info("API " + apiKey + " does not have policies defined on API Platform to apply. API is unblocked (available).");
                    this.enabledApis.add(apiKey);
                    InjectionUtils.unblockFlow(trackedApi.getFlow());
                    continue;
                }
                stopTrackedApiFlowListener(trackedApi);
            }
        }
        return apiKeys;
    }

    /**
     * Each tracked flow gets a processor that fails every event with "Service Unavailable", and
     * its enabled and offline marks are dropped so checkBlockedApis can start it again later.
     */
    public void injectServiceUnavailableProcessorOnTrackingFlows(MuleContext muleContext)
    {
        if (isDisabled())
        {
            return;
        }
        Collection<AutoDiscoverySourceMetadata> trackedApis = getTrackedApis(muleContext);
        for (AutoDiscoverySourceMetadata trackedApi : trackedApis)
        {
            final Flow flow = trackedApi.getFlow();
            LOGGER.debug("Injecting service unavailable processor to flow: " + flow.getName());
            InjectionUtils.blockFlow(flow);
            LOGGER.info("API " + trackedApi.getNameAndVersion() + " is blocked (unavailable).");
            this.enabledApis.remove(trackedApi.getApiKey());
            this.offlineApis.remove(trackedApi.getApiKey());
        }
    }

    /**
     * The message source is cast to HttpListener. If stopping throws MuleException, the error is
     * logged and the enabled and offline marks are kept.
     */
    private void stopTrackedApiFlowListener(AutoDiscoverySourceMetadata trackedApi)
    {
        final Flow flow = trackedApi.getFlow();
        LOGGER.debug("Stopping listener for flow: " + flow.getName() + " from API " + trackedApi.getNameAndVersion());
        try
        {
            ((HttpListener) flow.getMessageSource()).stop();
            LOGGER.debug("Listener stopped for flow: " + flow.getName() + " from API " + trackedApi.getNameAndVersion());
            this.enabledApis.remove(trackedApi.getApiKey());
            this.offlineApis.remove(trackedApi.getApiKey());
        }
        catch (MuleException e)
        {
            LOGGER.error("Error stopping listener for flow: " + e.getMessage());
        }
    }

    private void startTrackedApi(ApiKey apiKey, MuleContext muleContext)
    {
        Collection<AutoDiscoverySourceMetadata> trackedApis = getTrackedApis(muleContext);
        for (AutoDiscoverySourceMetadata trackedApi : trackedApis)
        {
            if (apiKey.equals(trackedApi.getApiKey()))
            {
                try
                {
                    final Flow flow = trackedApi.getFlow();
                    // The pipeline is unblocked before the listener starts, so the first requests
                    // the listener accepts do not meet the blocking processor; if start fails, the
                    // API stays out of enabledApis and is tried again on the next check.
                    InjectionUtils.unblockFlow(flow);
                    LOGGER.debug("Starting listener for flow: " + flow.getName());
                    ((HttpListener) flow.getMessageSource()).start();
                    LOGGER.info("API " + apiKey + " is now unblocked (available).");
                    this.enabledApis.add(apiKey);
                }
                catch (MuleException e)
                {
                    LOGGER.error("Error starting flow: " + e.getMessage());
                }
            }
        }
    }

    private Collection<AutoDiscoverySourceMetadata> getTrackedApis(MuleContext muleContext)
    {
        // Without a context or registry there is nothing to look up, so callers get an empty list
        // and do nothing.
        if (muleContext == null || muleContext.getRegistry() == null)
        {
            return new ArrayList<>();
        }
        return muleContext.getRegistry().lookupObjects(AutoDiscoverySourceMetadata.class);
    }

    public List<ApiKey> getApplicationApis(Application application)
    {
        List<ApiKey> apiKeys = new ArrayList<>();
        Collection<AutoDiscoverySourceMetadata> trackedApis = getTrackedApis(application.getMuleContext());
        for (AutoDiscoverySourceMetadata trackedApi : trackedApis)
        {
            apiKeys.add(trackedApi.getApiKey());
        }
        return apiKeys;
    }

    public boolean tryOfflineStart(ApiKey apiKey)
    {
        // Short-circuits to false outside FLEXIBLE mode or for an enabled API; Set.add returns
        // false when the key is already there, so only the first caller per API gets true until
        // the mark is cleared.
        return mode == Mode.FLEXIBLE && !enabledApis.contains(apiKey) && offlineApis.add(apiKey);
    }

    private enum Mode
    {
        DISABLED,
        FLEXIBLE,
        STRICT
    }

}
