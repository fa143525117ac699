// Stand-in for the runtime host type org.mule.runtime.dsl.api.xml.XmlNamespaceInfo: called members only.
package org.mule.runtime.dsl.api.xml;

/** The short namespace of a configuration's elements and the schema URI prefix it stands for. */
public interface XmlNamespaceInfo {
  String getNamespaceUriPrefix();
  String getNamespace();
}
