// Stand-in for the runtime host's policy template model (a policy template's mule-artifact.json).
package org.mule.runtime.api.deployment.meta;

public class MulePolicyModel extends AbstractMuleArtifactModel {
}
