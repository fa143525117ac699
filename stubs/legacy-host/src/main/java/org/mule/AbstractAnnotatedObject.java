// Stand-in for the older-generation host's org.mule.AbstractAnnotatedObject: called members only.
package org.mule;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import javax.xml.namespace.QName;
import org.mule.api.AnnotatedObject;

public abstract class AbstractAnnotatedObject implements AnnotatedObject {
    private final Map<QName, Object> annotations = new HashMap<>();
    public final Object getAnnotation(QName name) { return annotations.get(name); }
    public final Map<QName, Object> getAnnotations() { return Collections.unmodifiableMap(annotations); }
    public synchronized void setAnnotations(Map<QName, Object> newAnnotations) { annotations.clear(); annotations.putAll(newAnnotations); }
}
