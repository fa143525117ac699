// Stand-in for the runtime host's expression language: evaluates "#[path]" and "#[{ key : path, ... }]" over
// bindings, reading JSON bindings as data and turning the result into the expected type.
package org.mule.runtime.core.internal.el;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.el.CompiledExpression;
import org.mule.runtime.api.el.MuleExpressionLanguage;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;

public class DefaultExpressionLanguage implements MuleExpressionLanguage {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  @Override
  public TypedValue<?> evaluate(String expression, BindingContext context) {
    return evaluate(expression, DataType.OBJECT, context);
  }

  @Override
  public CompiledExpression compile(String expression, BindingContext context) {
    return () -> expression;
  }

  @Override
  public TypedValue<?> evaluate(String expression, DataType expectedOutputType, BindingContext context) {
    String body = expression.trim();
    if (body.startsWith("#[") && body.endsWith("]")) {
      body = body.substring(2, body.length() - 1).trim();
    }
    Map<String, Object> values = new LinkedHashMap<>();
    Object result;
    if (body.startsWith("{") && body.endsWith("}")) {
      Map<String, Object> object = new LinkedHashMap<>();
      for (String entry : body.substring(1, body.length() - 1).split(",")) {
        String[] keyAndPath = entry.split(":", 2);
        object.put(keyAndPath[0].trim(), path(keyAndPath[1].trim(), context, values));
      }
      result = object;
    } else {
      result = path(body, context, values);
    }
    Class<?> type = expectedOutputType.getType();
    if (result == null || type == Object.class) {
      return new TypedValue<>(result, expectedOutputType);
    }
    if (type == String.class && !(result instanceof String)) {
      result = result instanceof Map || result instanceof Iterable ? write(result) : result.toString();
    }
    return new TypedValue<>(type.isInstance(result) ? result : MAPPER.convertValue(result, type), expectedOutputType);
  }

  private Object path(String path, BindingContext context, Map<String, Object> values) {
    String[] steps = path.split("\\.");
    Object current = values.computeIfAbsent(steps[0], name -> read(context.lookup(name)
        .orElseThrow(() -> new IllegalArgumentException("Unknown binding '" + name + "'"))));
    for (int i = 1; i < steps.length && current != null; i++) {
      current = current instanceof Map ? ((Map<?, ?>) current).get(steps[i]) : null;
    }
    return current;
  }

  private Object read(TypedValue<?> value) {
    Object content = value.getValue();
    boolean json = value.getDataType().getMediaType().getSubType().endsWith("json");
    try {
      if (json && content instanceof InputStream) {
        return MAPPER.readValue((InputStream) content, Object.class);
      }
      if (json && content instanceof String) {
        return MAPPER.readValue((String) content, Object.class);
      }
    } catch (Exception e) {
      throw new IllegalArgumentException("Payload is not valid JSON: " + e.getMessage(), e);
    }
    return content;
  }

  private String write(Object value) {
    try {
      return MAPPER.writeValueAsString(value);
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }
}
