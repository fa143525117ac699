// Stand-in for the runtime host type org.mule.sdk.api.metadata.ChainInputMetadataContext: called members only.
package org.mule.sdk.api.metadata;

import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.message.api.MessageMetadataType;
public interface ChainInputMetadataContext extends MetadataContext {
  MetadataType getParameterResolvedType(String parameterName);
  MessageMetadataType getInputMessageMetadataType();
}
