package com.garletia.mule.framework.api.extension.config;

import org.mule.api.annotation.Experimental;
import org.mule.api.annotation.NoImplement;

/**
 * A configuration of an extension created by a framework instance.
 */
@Experimental
@NoImplement
public interface ConfigurationHandler {
}
