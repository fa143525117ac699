// Stand-in for the host's MetadataKeysContainer: only the members the project calls.
package org.mule.runtime.api.metadata;

public interface MetadataKeysContainer {
}
