// Stand-in for org.mule.tooling.ui.modules.core.metadata.action.GetMetadataTypeStructure (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.modules.core.metadata.action;

public class GetMetadataTypeStructure implements java.lang.Runnable {
  public GetMetadataTypeStructure() { }
  public GetMetadataTypeStructure(org.mule.tooling.core.model.IMuleApplicationProject p0, org.mule.tooling.model.messageflow.MuleConfiguration p1, java.lang.String p2, org.mule.common.metadata.MetaDataKey p3, boolean p4) { }
  public org.mule.common.Result<?> getMetadataResult() { return null; }
  public void run() { }
}
