// Stand-in for the older-generation host's connector kit org.mule.devkit.processor.ExpressionEvaluatorSupport:
// evaluates an operation's argument (an expression "#[...]" against the event, a template with #[...] parts, or a
// plain value; lists and maps element by element) and converts the result to the parameter's declared type
// (boxing primitives, text to numbers, booleans and enum constants, else a transformer from the registry).
package org.mule.devkit.processor;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.transformer.Transformer;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.types.DataTypeFactory;

public abstract class ExpressionEvaluatorSupport {

    protected Object evaluate(MuleContext muleContext, MuleEvent event, Object source) {
        if (source instanceof String && event != null && muleContext.getExpressionManager().isExpression((String) source)) {
            String text = ((String) source).trim();
            if (text.startsWith("#[") && text.endsWith("]") && text.indexOf("#[", 2) < 0) {
                return muleContext.getExpressionManager().evaluate(text, event.getMessage());
            }
            return muleContext.getExpressionManager().parse(text, event.getMessage());
        }
        return source;
    }

    protected Object evaluateAndTransform(MuleContext muleContext, MuleEvent event, Type expectedType, String expectedMimeType, Object source)
            throws TransformerException {
        if (source == null) return null;
        Object value = evaluate(muleContext, event, source);
        if (value == null) return null;
        Class<?> target = rawClass(expectedType);
        Type[] arguments = expectedType instanceof ParameterizedType ? ((ParameterizedType) expectedType).getActualTypeArguments() : null;
        if (value instanceof List && List.class.isAssignableFrom(target)) {
            List<Object> result = new ArrayList<>();
            for (Object element : (List<?>) value) {
                result.add(arguments == null ? evaluate(muleContext, event, element) : evaluateAndTransform(muleContext, event, arguments[0], null, element));
            }
            return result;
        }
        if (value instanceof Map && Map.class.isAssignableFrom(target)) {
            Map<Object, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                result.put(arguments == null ? evaluate(muleContext, event, entry.getKey()) : evaluateAndTransform(muleContext, event, arguments[0], null, entry.getKey()),
                           arguments == null ? evaluate(muleContext, event, entry.getValue()) : evaluateAndTransform(muleContext, event, arguments[1], null, entry.getValue()));
            }
            return result;
        }
        return convert(muleContext, value, target);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object convert(MuleContext muleContext, Object value, Class<?> target) throws TransformerException {
        if (target.isPrimitive()) target = java.lang.invoke.MethodType.methodType(target).wrap().returnType();
        if (target.isInstance(value)) return value;
        if (target == String.class) return value.toString();
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            String text = value.toString().trim();
            try {
                if (target == Integer.class) return Integer.valueOf(text);
                if (target == Long.class) return Long.valueOf(text);
                if (target == Double.class) return Double.valueOf(text);
                if (target == Boolean.class) return Boolean.valueOf(text);
                if (target.isEnum()) return Enum.valueOf((Class<? extends Enum>) target, text);
            } catch (IllegalArgumentException e) {
                throw new TransformerException("Cannot convert '" + text + "' to " + target.getName() + ": " + e.getMessage());
            }
        }
        Transformer transformer = muleContext.getRegistry().lookupTransformer(DataTypeFactory.createFromObject(value), DataTypeFactory.create(target));
        if (transformer == null) {
            throw new TransformerException("No transformer from " + value.getClass().getName() + " to " + target.getName());
        }
        return transformer.transform(value, null);
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) type).getRawType();
        return Object.class;
    }
}
