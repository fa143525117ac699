/*
 * Turns a new set of policy definitions into calls on the multiplexing deployment service. The set
 * inspector compares the current statuses with the new definitions and returns a sorted list of
 * changes. Each change then calls back into the matching visit overload here, which forwards it to
 * the service in that sorted order.
 */
package com.garletia.mule.runtime.gw.policies.service.detection;

import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.PolicyDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.service.MultiplexingPolicyDeploymentService;
import com.garletia.mule.runtime.gw.policies.service.detection.change.ChangeTypeVisitor;
import com.garletia.mule.runtime.gw.policies.service.detection.change.PolicyAdded;
import com.garletia.mule.runtime.gw.policies.service.detection.change.PolicyRemoved;
import com.garletia.mule.runtime.gw.policies.service.detection.change.PolicyReorder;
import com.garletia.mule.runtime.gw.policies.service.detection.change.PolicyRevert;
import com.garletia.mule.runtime.gw.policies.service.detection.change.PolicyUnmodified;
import com.garletia.mule.runtime.gw.policies.service.detection.change.PolicyUpdate;

import java.util.List;

public class PolicyChangeProcessor implements ChangeTypeVisitor
{

    /**
     * Built once per processor. It keeps no per-call state, so one instance serves every call to
     * process.
     */
    private final PolicySetChangeInspector inspector = new PolicySetChangeInspector();

    private final MultiplexingPolicyDeploymentService policyDeploymentService;

    public PolicyChangeProcessor(MultiplexingPolicyDeploymentService policyDeploymentService)
    {
        this.policyDeploymentService = policyDeploymentService;
    }

    /**
     * Changes are applied one at a time in list order: unmodified, reverts, additions, removals,
     * reorders, then updates. An exception from the service ends the loop, so later changes are
     * not applied.
     */
    public void process(List<PolicyDeploymentStatus> currentStatusList, List<PolicyDefinition> newDefinitions)
    {
        inspector.detectChanges(currentStatusList, newDefinitions).forEach(change -> change.accept(this));
    }

    @Override
    public void visit(PolicyAdded policyAdded)
    {
        policyDeploymentService.newPolicy(policyAdded.getDefinition());
    }

    @Override
    public void visit(PolicyUpdate policyUpdate)
    {
        // An update passes both the applied definition and the new one, while additions and
        // reverts pass only the new definition.
        policyDeploymentService.updatePolicy(policyUpdate.getAppliedDefinition(), policyUpdate.getDefinition());
    }

    @Override
    public void visit(PolicyRemoved policyRemoved)
    {
        policyDeploymentService.removePolicy(policyRemoved.getDefinition());
    }

    @Override
    public void visit(PolicyReorder policyReorder)
    {
        policyDeploymentService.reorderPolicy(policyReorder.getAppliedDefinition(), policyReorder.getDefinition());
    }

    @Override
    public void visit(PolicyRevert policyRevert)
    {
        policyDeploymentService.revertPolicy(policyRevert.getDefinition());
    }

    /**
     * A policy with no change needs no service call.
     */
    @Override
    public void visit(PolicyUnmodified policyUnmodified)
    {
        // Intentionally left empty
    }

}
