// Stand-in for org.mule.tooling.metadata.cache.IMetadataCacheIO (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.metadata.cache;

public interface IMetadataCacheIO {
  default org.mule.common.metadata.MetaData getInputMetadata() { return null; }
  default org.mule.common.metadata.MetaData getOutputMetadata() { return null; }
}
