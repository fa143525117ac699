/*
 * Holds the expression of a transform message target, given either inline as a script or as a
 * resource read from the class path or file system, and compiles it once in initialize. Exactly
 * one of script and resource must be set. loadExpression enforces this and throws
 * MuleRuntimeException naming the target from getTargetName. The script field starts as a lazy
 * value that loads the resource on first read, and setScript replaces it with the given text.
 */
package com.garletia.mule.runtime.core.internal.processor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.mule.api.annotation.NoInstantiate;
import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.el.CompiledExpression;
import org.mule.runtime.api.el.ExpressionLanguage;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.core.api.exception.ResourceNotFoundException;
import org.mule.runtime.core.internal.el.ExpressionLanguageUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for a transform message operation transformation
 */
@NoInstantiate
public abstract class BaseTransformationTarget extends AbstractComponent implements TransformationTarget {

  private static final Logger LOGGER = LoggerFactory.getLogger(TransformMessageProcessor.class);

  protected String resource;

  /**
   * Until setScript is called, reading the script runs loadExpression, so getScript and
   * getExpression return the resource contents when only a resource is set.
   */
  protected LazyValue<String> script = new LazyValue<>(this::loadExpression);

  private CompiledExpression compiledExpression;

  @Override
  public void initialize(ExpressionLanguage expressionLanguage) {
    // The script is resolved through loadExpression, so configuration errors (both or neither of
    // script and resource) surface here rather than on first use.
    this.compiledExpression = ExpressionLanguageUtils.compile(loadExpression(), expressionLanguage);
  }

  private String loadExpression() {
    // The script counts as given when the lazy value is already computed, as it is after
    // setScript; a resource set as well is rejected.
    if (script.isComputed()) {
      if (resource != null) {
        fail(String.format("Invalid configuration found for component [%s]: \n %s",
                           getTargetName(), "Both [script] and [resource] parameters were provided, only one should be provided"));

      }
      return script.get();
    } else {
      // Having neither script nor resource fails here, so on this branch the text always comes
      // from the resource.
      if (resource == null) {
        fail(String.format("Invalid configuration found for component [%s]: \n %s",
                           getTargetName(), "No [script] nor [resource] parameters were provided, but one is required"));
      }
      return getResourceFrom(resource);
    }
  }


  private String getResourceFrom(String resource) {
    String resourceFromStream = null;
    // try-with-resources closes the stream and the text is read as UTF-8. A missing file arrives
    // as FileNotFoundException, which is an IOException. Because fail throws, the null starting
    // value is never returned.
    try (InputStream resourceAsStream = getResourceStream(resource)) {
      resourceFromStream = IOUtils.toString(resourceAsStream, StandardCharsets.UTF_8);
    } catch (ResourceNotFoundException | IOException e) {
      fail(String.format("Invalid configuration found for parameter 'resource' in component [%s]: \n %s",
                         getTargetName(), e.getMessage()));
    }
    return resourceFromStream;
  }

  private InputStream getResourceStream(String resource) throws FileNotFoundException {
    // Looks the resource up on the context class loader first and treats it as a file path only
    // when that finds nothing.
    InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
    if (resourceAsStream == null) {
      resourceAsStream = new FileInputStream(resource);
    }
    return resourceAsStream;
  }

  @Override
  public void setScript(String script) {
    this.script = new LazyValue<>(script);
  }

  @Override
  public String getScript() {
    return script.get();
  }


  @Override
  public String getResource() {
    return resource;
  }

  @Override
  public void setResource(String resource) {
    this.resource = resource;
  }

  @Override
  public String getExpression() {
    return script.get();
  }

  @Override
  public CompiledExpression getCompiledExpression() {
    return compiledExpression;
  }

  /**
   * Always throws, so no caller continues past a failed check.
   */
  private void fail(String message) {
    throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage(message));
  }
}
