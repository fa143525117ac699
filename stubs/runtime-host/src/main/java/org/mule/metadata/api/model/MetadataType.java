// Stand-in for the host's MetadataType: only the members the project calls.
package org.mule.metadata.api.model;

public interface MetadataType {
}
