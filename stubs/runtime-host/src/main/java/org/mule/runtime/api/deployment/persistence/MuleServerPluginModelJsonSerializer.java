// Stand-in for the runtime host's server plugin model serializer.
package org.mule.runtime.api.deployment.persistence;

import org.mule.runtime.api.deployment.meta.MuleServerPluginModel;

public class MuleServerPluginModelJsonSerializer extends AbstractMuleArtifactModelJsonSerializer<MuleServerPluginModel> {

  @Override
  protected Class<MuleServerPluginModel> getParameterizedClass() {
    return MuleServerPluginModel.class;
  }
}
