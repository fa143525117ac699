// Stand-in for the older-generation host's org.mule.api.MetadataAware: called members only.
package org.mule.api;

public interface MetadataAware {
}
