// Stand-in for the runtime host's policy template model serializer.
package org.mule.runtime.api.deployment.persistence;

import org.mule.runtime.api.deployment.meta.MulePolicyModel;

public class MulePolicyModelJsonSerializer extends AbstractMuleArtifactModelJsonSerializer<MulePolicyModel> {

  @Override
  protected Class<MulePolicyModel> getParameterizedClass() {
    return MulePolicyModel.class;
  }
}
