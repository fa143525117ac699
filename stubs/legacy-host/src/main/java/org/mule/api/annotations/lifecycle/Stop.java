// Stand-in for the older-generation host's org.mule.api.annotations.lifecycle.Stop: called members only.
package org.mule.api.annotations.lifecycle;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface Stop {
}
