// Stand-in for the older-generation host's org.mule.api.AnnotatedObject: called members only.
package org.mule.api;

import java.util.Map;
import javax.xml.namespace.QName;

public interface AnnotatedObject {
    Object getAnnotation(QName name);
    Map<QName, Object> getAnnotations();
    void setAnnotations(Map<QName, Object> annotations);
}
