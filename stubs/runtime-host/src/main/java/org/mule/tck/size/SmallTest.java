// Stand-in for the host test kit size marker.
package org.mule.tck.size;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SmallTest {
}
