// Stand-in for the runtime host type org.mule.runtime.config.internal.validation.IgnoreOnLazyInit: called members only.
package org.mule.runtime.config.internal.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
/** Marks validations the host skips when it initialises an app lazily. */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
public @interface IgnoreOnLazyInit {}
