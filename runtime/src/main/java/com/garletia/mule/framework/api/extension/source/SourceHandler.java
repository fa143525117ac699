package com.garletia.mule.framework.api.extension.source;

import org.mule.api.annotation.Experimental;
import org.mule.runtime.api.exception.MuleException;

/**
 * Handler for a created {@link Source}.
 */
@Experimental
public interface SourceHandler {

  /**
   * Starts the {@link Source}.
   * 
   * @throws MuleException
   */
  void start() throws MuleException;

  /**
   * Stops the {@link Source}.
   * 
   * @throws MuleException
   */
  void stop() throws MuleException;

  /**
   * Disposes the {@link Source}.
   */
  void dispose();

}
