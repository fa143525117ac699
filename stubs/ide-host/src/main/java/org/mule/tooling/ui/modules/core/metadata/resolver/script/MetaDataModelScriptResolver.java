// Stand-in for org.mule.tooling.ui.modules.core.metadata.resolver.script.MetaDataModelScriptResolver (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.modules.core.metadata.resolver.script;

public class MetaDataModelScriptResolver {
  public MetaDataModelScriptResolver() { }
  public MetaDataModelScriptResolver(org.mule.tooling.core.model.IMuleProject p0) { }
  public org.mule.common.metadata.MetaDataModel resolve(java.lang.Object p0, java.lang.String p1) { return null; }
}
