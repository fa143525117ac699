// Stand-in for the runtime host's core extension dependency marker: a setter annotated with it takes another core
// extension, which the container hands in (the first registered core extension of the setter's parameter type).
package org.mule.runtime.container.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MuleCoreExtensionDependency {
}
