/*
 * Resolves a component's expression text from exactly one of two settable sources: an inline
 * script or a resource location. The text is built on the first call to getExpression and then
 * cached, so it is checked and loaded at most once. A resource is looked up on the classpath first
 * and then as a file path, and the stream is closed afterwards. Bad configurations raise a
 * MuleRuntimeException.
 */
package com.garletia.mule.runtime.core.api.processor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.mule.api.annotation.NoInstantiate;
import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.core.api.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for components that make use of [script] and [resource] parameters
 *
 */
@NoInstantiate
public abstract class BaseTransformationTarget extends AbstractComponent implements TransformationTarget {

  private static final Logger LOGGER = LoggerFactory.getLogger(BaseTransformationTarget.class);

  /**
   * Location of the expression resource to be parsed
   */
  protected String resource;

  /**
   * The inline expression to be parsed
   */
  protected String script;

  /**
   * LazyValue runs loadExpression only on the first get and keeps the result, so calling setScript
   * or setResource after the first getExpression does not change the returned text.
   */
  protected LazyValue<String> expression = new LazyValue<>(this::loadExpression);
  
  public void setScript(String script) {
    this.script = script;
  }

  public String getScript() {
    return script;
  }

  public String getResource() {
    return resource;
  }

  public void setResource(String resource) {
    this.resource = resource;
  }
  
  public String getExpression() {
    return expression.get();
  }

  private String loadExpression() {
    // Script takes priority, but setting both is rejected rather than silently preferring one.
    if (script != null) {
      if (resource != null) {
        fail(String.format("Invalid configuration found for component [%s]: \n %s", getTargetName(), "Both [script] and [resource] parameters were provided, only one should be provided"));
      }

      return script;
    } else if (resource != null) {
      return getResourceFrom();
    } else {
      fail(String.format("Invalid configuration found for component [%s]: \n %s", getTargetName(), "No [script] nor [resource] parameters were provided, but one is required"));
      // fail always throws, so this line is never reached; it only gives the method a return on
      // every path.
      return null;
    }
  }

  private String getResourceFrom() {
    InputStream resourceAsStream = null;
    try {
      // Classpath lookup comes first; a null result means no such resource and falls through to
      // the file system.
      resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
      if (resourceAsStream == null) {
        try {
          // Treated as a plain file path, so relative paths resolve against the working directory.
          resourceAsStream = new FileInputStream(resource);
        } catch (FileNotFoundException e) {
          fail(String.format("Invalid configuration found for parameter 'resource' in component [%s]: \n %s", getTargetName(), e.getMessage()));
        }
      }

      return IOUtils.toString(resourceAsStream);
    } finally {
      // The stream stays null when the file is missing, because fail throws before any stream
      // exists.
      if (resourceAsStream != null) {
        try {
          resourceAsStream.close();
        } catch (IOException e) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Error closing stream for transformation: %s", resource));
          }
        }
      }
    }
  }

  /**
   * Wraps the text as a static, untranslated message.
   */
  private void fail(String message) {
    throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage(message));
  }
}
