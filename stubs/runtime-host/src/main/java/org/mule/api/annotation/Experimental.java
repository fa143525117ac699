// Stand-in for the host marker annotation for experimental API.
package org.mule.api.annotation;

import java.lang.annotation.Documented;

@Documented
public @interface Experimental {
}
