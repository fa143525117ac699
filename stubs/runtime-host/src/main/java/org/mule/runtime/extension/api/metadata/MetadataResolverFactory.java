// Stand-in for the runtime host type org.mule.runtime.extension.api.metadata.MetadataResolverFactory: called members only.
package org.mule.runtime.extension.api.metadata;

import java.util.Optional;
import org.mule.sdk.api.metadata.resolving.ChainInputTypeResolver;
public interface MetadataResolverFactory {
  Optional<ChainInputTypeResolver> getScopeChainInputTypeResolver();
}
