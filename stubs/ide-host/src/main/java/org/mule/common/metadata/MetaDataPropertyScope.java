// Stand-in for org.mule.common.metadata.MetaDataPropertyScope (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata;

public enum MetaDataPropertyScope {
  FLOW, INBOUND, OUTBOUND, RECORD, SESSION;
}
