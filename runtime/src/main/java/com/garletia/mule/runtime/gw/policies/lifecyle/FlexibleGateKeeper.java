/*
 * Gatekeeper that treats every policy set as a valid origin, so each completed deployment counts
 * toward unblocking. Blocking, the edit and revert flags and the HDP monitoring rule all come
 * unchanged from BlockingGateKeeper.
 */
package com.garletia.mule.runtime.gw.policies.lifecyle;

import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.policies.service.TransactionalPolicyDeploymentService;

public class FlexibleGateKeeper extends BlockingGateKeeper {

    public FlexibleGateKeeper(ApiService apiService,
                              TransactionalPolicyDeploymentService policyDeployer,
                              boolean blockFailedRevert,
                              boolean blockEdit) {
        super(apiService, policyDeployer, blockFailedRevert, blockEdit);
    }


    @Override
    protected boolean validOrigin(PolicySet set) {
        return true;
    }
}
