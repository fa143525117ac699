// Stand-in for the older-generation host's org.mule.MuleCoreExtensionDependency: called members only.
package org.mule;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a setter through which the container hands a core extension another one it depends on. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MuleCoreExtensionDependency {
}
