// Stand-in for the runtime host type org.mule.runtime.dsl.api.xml.XmlNamespaceInfoProvider: called members only.
package org.mule.runtime.dsl.api.xml;

import java.util.Collection;

public interface XmlNamespaceInfoProvider {
  Collection<XmlNamespaceInfo> getXmlNamespacesInfo();
}
