// Stand-in for the SDK annotation RequiresEnterpriseLicense: only the members the project calls.
package org.mule.runtime.extension.api.annotation.license;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface RequiresEnterpriseLicense {
}
