package com.garletia.mule.framework.api.extension.command;

import org.mule.api.annotation.Experimental;
import org.mule.api.annotation.NoImplement;

/**
 * Fluent command on a component of an extension.
 *
 * @param <T> the concrete command type, returned by its fluent methods
 */
@Experimental
@NoImplement
public interface ComponentCommand<T extends ComponentCommand<T>> {
}
