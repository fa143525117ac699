// Stand-in for the runtime host type org.mule.sdk.api.metadata.MetadataContext: called members only.
package org.mule.sdk.api.metadata;

import java.util.Optional;
import org.mule.metadata.api.ClassTypeLoader;
import org.mule.metadata.api.builder.BaseTypeBuilder;
public interface MetadataContext {
  <C> Optional<C> getConnection();
  ClassTypeLoader getTypeLoader();
  BaseTypeBuilder getTypeBuilder();
  MetadataCache getCache();
  void dispose();
}
