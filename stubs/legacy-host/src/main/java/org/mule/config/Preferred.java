// Stand-in for the older-generation host's org.mule.config.Preferred: called members only.
package org.mule.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the implementation the host picks when several are found. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Preferred {
    int weight() default 1;
}
