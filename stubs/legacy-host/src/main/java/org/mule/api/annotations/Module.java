// Stand-in for the older-generation host's org.mule.api.annotations.Module (module annotation): called members only.
package org.mule.api.annotations;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface Module {
    String name();
    String namespace() default "";
    String minMuleVersion() default "";
    String schemaVersion() default "";
}
