/*
 * Compares the deployment statuses of the current policies with a new set of definitions and lists
 * the change each policy needs. A status and a definition are paired when the definition's id
 * matches the id of the status's latest definition. Each pair goes to the per-policy inspector,
 * each unpaired new definition becomes an addition and each unpaired status becomes a removal. The
 * whole list is then sorted by kind of change.
 */
package com.garletia.mule.runtime.gw.policies.service.detection;

import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.PolicyDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.service.detection.change.ChangeType;
import com.garletia.mule.runtime.gw.policies.service.detection.change.ChangeTypeComparator;
import com.garletia.mule.runtime.gw.policies.service.detection.change.PolicyAdded;
import com.garletia.mule.runtime.gw.policies.service.detection.change.PolicyRemoved;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public class PolicySetChangeInspector
{

    private PolicyChangeInspector changeInspector = new PolicyChangeInspector();

    public List<ChangeType> detectChanges(List<PolicyDeploymentStatus> currentStatusList, List<PolicyDefinition> newDefinitions)
    {
        List<ChangeType> changes = new LinkedList<>();

        for (PolicyDefinition definition : newDefinitions)
        {
            // This is a linear search for each definition, and if two statuses share an id only
            // the first one is used.
            Optional<PolicyDeploymentStatus> currentStatus = currentStatusList.stream().filter(status -> samePolicyId(status, definition)).findFirst();

            if (!currentStatus.isPresent())
            {
                changes.add(new PolicyAdded(definition));
            }
            else
            {
                changes.add(changeInspector.detectChange(currentStatus.get(), definition));
            }
        }

        // Detect removed policies. By definition a removed policy is one that exists in the current policy set
        // but does not have a corresponding definition in the new policy set
        policiesToRemove(currentStatusList, newDefinitions).forEach(changes::add);

        // List.sort is stable, so changes of one kind keep the order they were added in:
        // new-definition order, and status order for removals.
        changes.sort(new ChangeTypeComparator());
        
        return changes;
    }

    private Stream<ChangeType> policiesToRemove(List<PolicyDeploymentStatus> currentStatuses, List<PolicyDefinition> policySet)
    {
        // Keeps the statuses whose id appears in no new definition. For example, current ids A and
        // B with new ids B and C give one removal, for A, carrying A's latest definition.
        return currentStatuses
                .stream()
                .filter(status -> policySet
                        .stream()
                        .noneMatch(policyDefinition -> samePolicyId(status, policyDefinition)))
                .map(status -> status.getLatestPolicyStatus().getPolicyDefinition())
                .map(PolicyRemoved::new);
    }

    private boolean samePolicyId(PolicyDeploymentStatus status, PolicyDefinition policyDefinition)
    {
        return policyDefinition.getId().equals(status.getLatestPolicyStatus().getPolicyDefinition().getId());
    }

}
