// Stand-in for the host's MessageMetadataType: only the members the project calls.
package org.mule.metadata.message.api;

import org.mule.metadata.api.model.MetadataType;

public interface MessageMetadataType extends MetadataType {
}
