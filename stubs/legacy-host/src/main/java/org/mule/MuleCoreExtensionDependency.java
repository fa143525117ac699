// Stand-in for the older-generation host's org.mule.MuleCoreExtensionDependency: marks a setter through which the
// container hands a core extension another core extension it depends on.
package org.mule;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MuleCoreExtensionDependency {
}
