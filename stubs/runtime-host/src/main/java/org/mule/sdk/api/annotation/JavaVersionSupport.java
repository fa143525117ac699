// Stand-in for the SDK annotation JavaVersionSupport: only the members the project calls.
package org.mule.sdk.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface JavaVersionSupport {
  org.mule.sdk.api.meta.JavaVersion[] value();
}
