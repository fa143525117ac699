// Stand-in for org.mule.tooling.metadata.cache.MetadataCacheManager (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.metadata.cache;

public class MetadataCacheManager {
  public static java.lang.Object add(org.mule.tooling.core.model.IMuleApplicationProject p0, java.lang.String p1, java.lang.String p2, java.lang.String p3, org.mule.common.metadata.MetaData p4, org.mule.common.metadata.MetaData p5) { return null; }
  public static org.mule.tooling.metadata.cache.IMetadataCache getCacheFor(org.eclipse.core.resources.IProject p0) { return null; }
  public static org.mule.tooling.metadata.cache.IMetadataCache getCacheFor(org.mule.tooling.core.model.IMuleApplicationProject p0) { return null; }
  public static org.mule.tooling.metadata.cache.IMetadataCache getCacheFor(org.mule.tooling.core.model.IMuleProject p0) { return null; }
  public static org.mule.tooling.metadata.cache.IMetadataCache getTypesCacheFor(org.mule.tooling.core.model.IMuleProject p0) { return null; }
}
