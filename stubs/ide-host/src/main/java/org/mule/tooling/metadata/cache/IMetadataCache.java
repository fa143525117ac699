// Stand-in for org.mule.tooling.metadata.cache.IMetadataCache (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.metadata.cache;

public interface IMetadataCache {
  default java.util.Collection<java.lang.String> getConnectorsNames() { return null; }
  default org.mule.tooling.metadata.cache.IMetadataCacheIO getMetadata(java.lang.String p0, java.lang.String p1, java.lang.String p2) { return null; }
  default org.mule.common.metadata.MetaDataModel getMetadataKeyStructure(java.lang.String p0, java.lang.String p1) { return null; }
  default java.util.Collection<java.lang.String> getOperationsName(java.lang.String p0) { return null; }
  default org.mule.tooling.metadata.cache.IMetadataCacheIO getTypeOperationCache(java.lang.String p0, java.lang.Object p1, java.lang.String p2) { return null; }
  default java.util.Collection<java.lang.String> getTypes(java.lang.String p0, java.lang.String p1) { return null; }
}
