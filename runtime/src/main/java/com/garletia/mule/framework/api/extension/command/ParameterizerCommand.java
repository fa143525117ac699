package com.garletia.mule.framework.api.extension.command;

import org.mule.api.annotation.Experimental;
import org.mule.api.annotation.NoImplement;

/**
 * Fluent command that sets parameters.
 *
 * @param <T> the concrete command type, returned by its fluent methods
 */
@Experimental
@NoImplement
public interface ParameterizerCommand<T extends ParameterizerCommand<T>> {
}
