// Stand-in for the runtime host type org.mule.api.annotation.NoInstantiate: called members only.
package org.mule.api.annotation;

import java.lang.annotation.*;
@Documented @Retention(RetentionPolicy.CLASS) @Target(ElementType.TYPE)
public @interface NoInstantiate {}
