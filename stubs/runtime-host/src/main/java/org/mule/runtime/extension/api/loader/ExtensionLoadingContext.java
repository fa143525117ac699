// Stand-in for the runtime host type org.mule.runtime.extension.api.loader.ExtensionLoadingContext: called members only.
package org.mule.runtime.extension.api.loader;

import org.mule.runtime.api.meta.model.declaration.fluent.ExtensionDeclarer;
public interface ExtensionLoadingContext {
  ExtensionDeclarer getExtensionDeclarer();
}
