package com.garletia.mule.framework.api.extension.config.fluent;

import org.mule.api.annotation.Experimental;
import org.mule.api.annotation.NoImplement;

/**
 * Fluent command that sets the parameters of an extension configuration being created.
 */
@Experimental
@NoImplement
public interface ConfigurationCreationCommand {
}
