// Stand-in for the runtime host type org.mule.runtime.extension.api.loader.ExtensionModelLoader: called members only.
package org.mule.runtime.extension.api.loader;

import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.declaration.fluent.ExtensionDeclarer;
public abstract class ExtensionModelLoader {
  public abstract String getId();
  protected abstract void declareExtension(ExtensionLoadingContext context);
  /** Lets the loader add to the given declaration, then makes the model of it. */
  public final ExtensionModel loadExtensionModel(ExtensionDeclarer declarer, ExtensionModelLoadingRequest request) {
    declareExtension(() -> declarer);
    return new ExtensionModel() {
      @Override public String getName() { return declarer.getName(); }
      @Override public String getVersion() { return declarer.getVersion(); }
      @Override public String getVendor() { return declarer.getVendor(); }
    };
  }
}
