/*
 * Exposes the cluster extension model through the RuntimeExtensionModelProvider service that
 * module-info registers; each call returns the model cached by ClusterExtensionModelProvider.
 */
package com.garletia.mule.runtime.module.cluster.api.extension;

import org.mule.api.annotation.NoInstantiate;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.extension.api.provider.RuntimeExtensionModelProvider;

@NoInstantiate
public final class ClusterRuntimeExtensionModelProvider implements RuntimeExtensionModelProvider {

  @Override
  public ExtensionModel createExtensionModel() {
    return ClusterExtensionModelProvider.getExtensionModel();
  }
}
