// Stand-in for the runtime host type org.mule.sdk.api.metadata.resolving.ChainInputTypeResolver: called members only.
package org.mule.sdk.api.metadata.resolving;

import org.mule.metadata.message.api.MessageMetadataType;
import org.mule.sdk.api.metadata.ChainInputMetadataContext;
public interface ChainInputTypeResolver {
  MessageMetadataType getChainInputMetadataType(ChainInputMetadataContext context) throws Exception;
}
