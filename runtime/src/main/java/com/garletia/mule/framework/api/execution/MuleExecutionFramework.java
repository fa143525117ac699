package com.garletia.mule.framework.api.execution;

import org.mule.api.annotation.Experimental;
import org.mule.api.annotation.NoImplement;

/**
 * Entry point to execute the components of the artifact that a framework instance was built for.
 */
@Experimental
@NoImplement
public interface MuleExecutionFramework {
}
