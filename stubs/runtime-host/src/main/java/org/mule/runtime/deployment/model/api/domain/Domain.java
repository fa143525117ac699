// Stand-in for the runtime host's domain artifact: called members only.
package org.mule.runtime.deployment.model.api.domain;

import org.mule.runtime.module.artifact.api.Artifact;

public interface Domain extends Artifact {
}
