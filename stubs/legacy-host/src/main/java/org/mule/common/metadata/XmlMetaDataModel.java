// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common.metadata;

import javax.xml.namespace.QName;

public interface XmlMetaDataModel extends MetaDataModel {
    QName getRootElement();

    String getExample();
}
