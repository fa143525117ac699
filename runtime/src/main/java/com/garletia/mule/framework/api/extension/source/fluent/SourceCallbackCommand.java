package com.garletia.mule.framework.api.extension.source.fluent;

import com.garletia.mule.framework.api.extension.command.ParameterizerCommand;

import org.mule.api.annotation.Experimental;

/**
 * Extends {@link ParameterizerCommand} to enable result configuration on a
 * {@link SourceCallback} handling.
 */
@Experimental
public interface SourceCallbackCommand extends ParameterizerCommand<SourceCallbackCommand> {

}
