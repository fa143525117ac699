// Stand-in for the runtime host type org.mule.metadata.api.annotation.TypeAnnotation: called members only.
package org.mule.metadata.api.annotation;

public interface TypeAnnotation {}
