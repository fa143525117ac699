// Stand-in for the host's MetadataResult: only the members the project calls.
package org.mule.runtime.api.metadata.resolving;

public interface MetadataResult<T> {
}
