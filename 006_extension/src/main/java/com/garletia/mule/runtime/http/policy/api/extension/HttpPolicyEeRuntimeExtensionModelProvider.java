/*
 * Supplies the HTTP policy extension model to the Mule runtime by returning the model built by the
 * provider class in the provider subpackage.
 */
package com.garletia.mule.runtime.http.policy.api.extension;

import com.garletia.mule.runtime.http.policy.api.extension.provider.HttpPolicyEeExtensionModelProvider;

import org.mule.api.annotation.NoInstantiate;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.core.api.extension.provider.RuntimeExtensionModelProvider;

@NoInstantiate
public class HttpPolicyEeRuntimeExtensionModelProvider implements RuntimeExtensionModelProvider {

  @Override
  public ExtensionModel createExtensionModel() {
    // Delegates to the static getter, so no model is assembled in this class.
    return HttpPolicyEeExtensionModelProvider.getExtensionModel();
  }
}
