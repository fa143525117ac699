// Stand-in for the host's MetadataFailure: only the members the project calls.
package org.mule.runtime.api.metadata.resolving;

public interface MetadataFailure {
}
