package com.garletia.mule.runtime.gw.policies.service.detection;

import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionBuilder;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.PolicyDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.service.detection.change.ChangeType;
import com.garletia.mule.runtime.gw.policies.service.detection.change.PolicyAdded;
import com.garletia.mule.runtime.gw.policies.service.detection.change.PolicyReorder;
import com.garletia.mule.runtime.gw.policies.service.detection.change.PolicyRevert;
import com.garletia.mule.runtime.gw.policies.service.detection.change.PolicyUnmodified;
import com.garletia.mule.runtime.gw.policies.service.detection.change.PolicyUpdate;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Classifies the change for one policy whose id already has a deployment status; policies with no
 * status are handled by the set inspector as additions.
 */
public class PolicyChangeInspector
{

    /**
     * Detects the kind of change between the current status of a policy and its new definition.
     * Checks are made in the following order:
     * <ol>
     *     <li>Only the order differs from the applied definition: reorder.</li>
     *     <li>The new definition differs from the latest one but equals the applied one: revert.</li>
     *     <li>The latest template download failed: update if applied, otherwise add.</li>
     *     <li>The new definition differs from the latest one: update if applied, otherwise add.</li>
     *     <li>Otherwise the policy is unmodified.</li>
     * </ol>
     *
     * @param status current status of the policy from deployment service.
     * @param newDefinition new policy definition.
     * @return one of the supported change type for the policy.
     */
    public ChangeType detectChange(PolicyDeploymentStatus status, PolicyDefinition newDefinition)
    {
        // Reorder is checked first because an order-only change would otherwise also fail the
        // equality checks below and be reported as an update.
        if (isPolicyOrderUpdate(status, newDefinition))
        {
            // The applied definition, not the latest one, is kept as the one to restore. get()
            // cannot fail here because isPolicyOrderUpdate already required it to be present.
            return new PolicyReorder(status.getAppliedPolicyStatus().get().getPolicyDefinition(),
                                     newDefinition);
        }

        // A revert needs an applied definition that differs from the latest one. The new
        // definition matches what is running, so nothing new has to be deployed.
        if (isPolicyRevert(status, newDefinition))
        {
            // Only the new definition is kept, since it already equals the applied one.
            return new PolicyRevert(newDefinition);
        }

        // A failed template download forces a redeploy even when the definition is unchanged, so
        // this check must come before the equality check for updates.
        if (isTemplateDownloadFailed(status))
        {
            if (isApplied(status))
            {
                // get() is guarded by isApplied. The definition whose template failed is deployed
                // again over the applied one.
                return new PolicyUpdate(status.getAppliedPolicyStatus().get().getPolicyDefinition(),
                                        newDefinition);
            }
            else
            {
                // With no applied status nothing is running, so the failed download is retried as
                // an addition.
                return new PolicyAdded(newDefinition);
            }
        }

        // Order-only changes were handled above, so any remaining difference is a configuration update
        if (isPolicyUpdate(status, newDefinition))
        {
            if (isApplied(status))
            {
                // The applied definition is the one replaced, even though the comparison above
                // used the latest one.
                return new PolicyUpdate(status.getAppliedPolicyStatus().get().getPolicyDefinition(),
                                        newDefinition);
            }
            else
            {
                // Without an applied status there is nothing running to replace, so a changed
                // definition is reported as an addition.
                return new PolicyAdded(newDefinition);
            }
        }

        // Reached when the new definition equals the latest one after identity management is
        // ignored where needed.
        return new PolicyUnmodified(newDefinition);
    }

    /**
     * The applied status is optional, while the latest status is read without a presence check
     * throughout this class.
     */
    private boolean isApplied(PolicyDeploymentStatus status)
    {
        return status.getAppliedPolicyStatus().isPresent();
    }

    /**
     * Latest status failed to download the policy template.
     */
    private boolean isTemplateDownloadFailed(PolicyDeploymentStatus status)
    {
        return status.getLatestPolicyStatus().isTemplateDownloadFailed();
    }

    /**
     * Policy only has an order update against the applied definition.
     */
    private boolean isPolicyOrderUpdate(PolicyDeploymentStatus status, PolicyDefinition policyDefinition)
    {
        // The applied definition is the baseline, not the latest one. The new definition must
        // differ only in order, and every other property must match.
        return status.getAppliedPolicyStatus().isPresent() &&
               !sameOrder(status.getAppliedPolicyStatus().get().getPolicyDefinition(), policyDefinition) &&
               sameNonOrderConfiguration(status.getAppliedPolicyStatus().get().getPolicyDefinition(), policyDefinition);
    }

    /**
     * A revert means the new definition goes back to what is running after a different one was
     * requested.
     */
    private boolean isPolicyRevert(PolicyDeploymentStatus status, PolicyDefinition policyDefinition)
    {
        // Both conditions are needed. If the new definition also equalled the latest one it would
        // be unmodified, not a revert.
        return status.getAppliedPolicyStatus().isPresent() &&
               !areEqual(status.getLatestPolicyStatus().getPolicyDefinition(), policyDefinition) &&
               areEqual(status.getAppliedPolicyStatus().get().getPolicyDefinition(), policyDefinition);
    }

    /**
     * Checks differences between current status and new policy definition.
     */
    private boolean isPolicyUpdate(PolicyDeploymentStatus status, PolicyDefinition policyDefinition)
    {
        // Compares against the latest definition, which may not be the applied one, for example
        // when the latest deployment failed.
        return !areEqual(status.getLatestPolicyStatus().getPolicyDefinition(), policyDefinition);
    }

    /**
     * Validates that the old and new definitions are the same. Identity management differences are ignored
     * when the old definition has no identity management properties.
     */
    private boolean areEqual(PolicyDefinition oldDefinition, PolicyDefinition newDefinition)
    {
        // Only a copy built from the new definition is stripped, so the caller's definition is
        // never changed.
        PolicyDefinitionBuilder builder = new PolicyDefinitionBuilder(newDefinition);
        // Whether identity management is stripped depends only on the old definition.
        ignoreIdentityManagementIfNecessary(oldDefinition, builder);

        PolicyDefinition definitionWithoutIdentityManagement = builder.build();
        // The result is not symmetric. Identity management is dropped only from the new side, and
        // only when the old side lacks it.
        return oldDefinition.equals(definitionWithoutIdentityManagement);
    }

    /**
     * Orders are compared with equals(), so two distinct objects holding the same order match.
     */
    private boolean sameOrder(PolicyDefinition oldDefinition, PolicyDefinition policyDefinition)
    {
        return oldDefinition.getOrder().equals(policyDefinition.getOrder());
    }

    private boolean sameNonOrderConfiguration(PolicyDefinition oldDefinition, PolicyDefinition policyDefinition)
    {
        // Copies the old order into the new definition so that equality tests every property
        // except order.
        PolicyDefinitionBuilder builder = new PolicyDefinitionBuilder(policyDefinition).order(oldDefinition.getOrder());
        // Identity management is dropped on the same terms as in areEqual, so a reorder is still
        // detected when only the new definition carries it.
        ignoreIdentityManagementIfNecessary(oldDefinition, builder);

        return oldDefinition.equals(builder.build());
    }

    /**
     * The baseline passed here is either the latest or the applied definition, depending on the
     * caller.
     */
    private void ignoreIdentityManagementIfNecessary(PolicyDefinition latestDefinition, PolicyDefinitionBuilder builder)
    {
        // When the baseline has no identity management properties, the new definition's identity
        // management is ignored in comparisons.
        if (!PolicyDefinitionBuilder.hasIdentityManagementProperties(latestDefinition))
        {
            builder.noIdentityManagement();
        }
    }

    /**
     * Chooses between the two callbacks depending on whether an applied status is present.
     */
    private ChangeType ifApplied(PolicyDeploymentStatus status, PolicyDefinition newDefinition,
                                 BiFunction<PolicyDefinition, PolicyDefinition, ChangeType> ifFunction,
                                 Function<PolicyDefinition, ChangeType> elseFunction)
    {
        Optional<PolicyDefinitionDeploymentStatus> appliedStatus = status.getAppliedPolicyStatus();
        // The applied definition goes first, matching the (applied, new) constructor order of
        // PolicyUpdate and PolicyReorder.
        if (appliedStatus.isPresent())
        {
            return ifFunction.apply(appliedStatus.get().getPolicyDefinition(), newDefinition);
        }
        else
        {
            return elseFunction.apply(newDefinition);
        }
    }

}
