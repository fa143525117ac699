// Stand-in for the host's ComponentMetadataTypesDescriptor: only the members the project calls.
package org.mule.runtime.api.metadata.descriptor;

public interface ComponentMetadataTypesDescriptor {
}
