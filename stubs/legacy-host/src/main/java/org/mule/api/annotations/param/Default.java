// Stand-in for the older-generation host's org.mule.api.annotations.param.Default: called members only.
package org.mule.api.annotations.param;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface Default {
    String value();
}
