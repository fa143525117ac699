package com.garletia.module.policies.manager;

import com.google.common.collect.Sets;
import com.garletia.module.policies.config.spring.PolicyRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.mule.api.MuleContext;
import org.mule.api.registry.Registry;
import org.mule.construct.Flow;
import org.mule.registry.DefaultRegistryBroker;
import org.mule.registry.MuleRegistryHelper;

/**
 * Looks up policy registries by reading the mule registry broker's private state through
 * reflection.
 */
public final class MuleContextPoliciesHelper {

    /**
     * Gets the set of applied policies for a given mule context
     *
     * @param muleContext context of the policies
     * @return set of policies
     */
    public static Set<String> getAppliedPolicies(MuleContext muleContext) {
        // The returned key set belongs to a map built on each call, so it does not change as
        // policies are added later.
        return getAppliedPoliciesRegistries(muleContext).keySet();
    }

    /**
     * Tests if a policy with packageName {@param policyName} is already applied to an application.
     *
     * @param muleContext context of the policies
     * @param policyName  name of the policy.
     * @return true if exists an applied policy with policyName false otherwise.
     */
    public static boolean isApplied(MuleContext muleContext, String policyName)
    {
        return getAppliedPoliciesRegistries(muleContext).containsKey(policyName);
    }

    /**
     * Retrieves an applied policy by it's package name
     *
     * @param muleContext context of the policies
     * @param policyName  name of the policy.
     * @return policy registry of the applied policy
     */
    public static PolicyRegistry getAppliedPolicyRegistry(MuleContext muleContext, String policyName) {
        return getAppliedPoliciesRegistries(muleContext).get(policyName);
    }

    /**
     * Gets a mapping between policy names and policy registries for a given mule context
     *
     * @param muleContext context of the policies
     * @return policy registries
     */
    public static Map<String, PolicyRegistry> getAppliedPoliciesRegistries(MuleContext muleContext) {
        // A new map is built on every call; lookups are never cached.
        Map<String, PolicyRegistry> policyRegistries = new HashMap<String, PolicyRegistry>();
        MuleRegistryHelper applicationMuleContext = (MuleRegistryHelper) muleContext.getRegistry();

        try {
            // Depends on the private field "registry" and method "getRegistries" of the Mule
            // registry classes.
            Field registryField = applicationMuleContext.getClass().getDeclaredField("registry");
            registryField.setAccessible(true);
            DefaultRegistryBroker registryBroker = (DefaultRegistryBroker) registryField.get(applicationMuleContext);
            Method getRegistries = registryBroker.getClass().getDeclaredMethod("getRegistries");
            getRegistries.setAccessible(true);
            Collection<Registry> registries = (Collection<Registry>) getRegistries.invoke(registryBroker);

            for (Registry registry : registries) {
                if (registry instanceof PolicyRegistry) {
                    PolicyRegistry policyRegistry = (PolicyRegistry) registry;
                    // Keyed by registry name, so two registries with one name leave only the last
                    // one found.
                    policyRegistries.put(policyRegistry.getName(), policyRegistry);
                }
            }
        } catch (NoSuchMethodException e) {
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        } catch (NoSuchFieldException e) {
        }
        return policyRegistries;
    }

    /**
     * Gets all the policies applied to a flow
     *
     * @param muleContext context of the policies
     * @param flow flow to filter policies
     * @return set of policy registries applied to a flow
     */
    public static Set<PolicyRegistry> getFlowAppliedPolicies(MuleContext muleContext, Flow flow) {
        Set<PolicyRegistry> policies = Sets.newHashSet();
        for (PolicyRegistry policyRegistry : getAppliedPoliciesRegistries(muleContext).values()) {
            // Relies on the registry's flow collection containing this exact flow instance.
            if (policyRegistry.getFlows().contains(flow)) {
                policies.add(policyRegistry);
            }
        }
        return policies;
    }
}
