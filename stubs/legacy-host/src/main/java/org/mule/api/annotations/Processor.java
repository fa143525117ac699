// Stand-in for the older-generation host's org.mule.api.annotations.Processor (module annotation): called members only.
package org.mule.api.annotations;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface Processor {
}
