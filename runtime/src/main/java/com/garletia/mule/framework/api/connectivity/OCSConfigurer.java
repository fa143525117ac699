package com.garletia.mule.framework.api.connectivity;

import org.mule.api.annotation.Experimental;
import org.mule.api.annotation.NoImplement;

/**
 * Configures the connection to the platform's connectivity services for a framework instance.
 */
@Experimental
@NoImplement
public interface OCSConfigurer {
}
