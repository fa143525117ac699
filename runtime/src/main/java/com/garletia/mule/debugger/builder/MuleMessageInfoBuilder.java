/*
 * Builds a debugger snapshot (MuleMessageInfo) of an intercepted Mule event. create is the entry
 * point: it sets the app name and processor info, builds an id from the root id and optional
 * sequence position, then adds definitions in a fixed order. That order is payload and attributes,
 * the vars holder, the error if present, rootId, correlationId, and item sequence info if present.
 * The charset taken from the payload's media type is reused for payload, attributes, error and
 * sequence info, while each variable uses its own. Processor parameters are turned into
 * definitions that are marked non-editable all the way down.
 */
package com.garletia.mule.debugger.builder;

import com.garletia.mule.debugger.dto.FieldNode;
import com.garletia.mule.debugger.dto.FieldPath;
import com.garletia.mule.debugger.dto.MessageProcessorInfo;
import com.garletia.mule.debugger.dto.MuleMessageInfo;
import com.garletia.mule.debugger.dto.MuleMessageInfoId;
import com.garletia.mule.debugger.dto.ObjectFieldDefinition;
import com.garletia.mule.debugger.server.impl.MuleDebuggingContext;
import com.garletia.mule.debugger.util.DataWeaveUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.interception.InterceptionEvent;
import org.mule.runtime.api.message.ItemSequenceInfo;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.expression.ExpressionRuntimeException;

public class MuleMessageInfoBuilder {

    /**
     * Throwing here, not just hiding the constructor, makes even reflective instantiation fail, so
     * the class is used only through its static methods.
     */
    private MuleMessageInfoBuilder() {
        throw new IllegalStateException("Not meant to be instanciated");
    }

    public static MuleMessageInfo create(MuleDebuggingContext debuggingContext) {
        InterceptionEvent interceptionEvent = debuggingContext.getInterceptionEvent();
        MuleMessageInfo result = new MuleMessageInfo();
        result.setAppName(debuggingContext.getAppName());
        result.setMessageProcessorInfo(createMessageProcessorInfo(debuggingContext));
        // Without item sequence info the position is null, so the id carries only the root id.
        Integer position = interceptionEvent.getItemSequenceInfo().map(ItemSequenceInfo::getPosition).orElse(null);
        result.setMuleMessageInfoId(new MuleMessageInfoId(interceptionEvent.getContext().getRootId(), position));
        Message message = interceptionEvent.getMessage();

        // Falls back to the JVM default charset when the payload media type declares none.
        Charset charset = calculateCharset(message.getPayload()
            .getDataType());

        addPayloadDefinitions(result, message, charset);
        addVariablesDefinitions(interceptionEvent, result);
        addErrorDefinition(interceptionEvent, result, charset);
        // Root and correlation ids become flat, top-level fields whose path and DataWeave accessor
        // are both the plain field name.
        result.addDefinition(ObjectFieldDefinitionFactory
            .createSimpleField(interceptionEvent.getContext()
                .getRootId(), interceptionEvent.getContext()
                .getRootId()
                .getClass(), "rootId", 0, new FieldPath("rootId"), false, "rootId"));
        result.addDefinition(ObjectFieldDefinitionFactory
            .createSimpleField(interceptionEvent.getContext()
                .getCorrelationId(), interceptionEvent.getContext()
                .getCorrelationId()
                .getClass(), "correlationId", 0, new FieldPath("correlationId"), false, "correlationId"));
        interceptionEvent.getItemSequenceInfo()
            .ifPresent((value) -> {
                result.addDefinition(ObjectFieldDefinitionFactory.createFromObject(value, "itemSequenceInfo", "itemSequenceInfo", charset, "itemSequenceInfo"));
            });
        return result;
    }

    private static MessageProcessorInfo createMessageProcessorInfo(MuleDebuggingContext debuggingContext) {
        ComponentLocation componentLocation = debuggingContext.getComponentLocation();
        String identifier = componentLocation.getComponentIdentifier().getIdentifier().getName();
        ArrayList<ObjectFieldDefinition> fields = new ArrayList<>();
        // A parameter that fails to resolve does not abort the build; the failure itself becomes
        // the shown value, placed under the error root instead of the operation root.
        debuggingContext.getParameters().values().forEach(processorParameterValue -> {
            String name = processorParameterValue.parameterName();

            Object value;
            Class<?> valueType;
            String rootSource;
            try {
                value = processorParameterValue.resolveValue();
                valueType = value == null ? null : value.getClass();
                rootSource = "SYNTHETIC_OPERATION_ROOT";
            } catch (ExpressionRuntimeException expressionRuntimeException) {
                value = expressionRuntimeException.getMessage();
                valueType = ExpressionRuntimeException.class;
                rootSource = "SYNTHETIC_OPERATION_ERROR_ROOT";
            } catch (Exception exception) {
                value = exception;
                valueType = exception.getClass();
                rootSource = "SYNTHETIC_OPERATION_ERROR_ROOT";
            }

            // For a parameter named "target" that resolves, the path is SYNTHETIC_OPERATION_ROOT
            // then target.
            FieldPath path = new FieldPath(rootSource).addChild(new FieldNode(name));

            // Parameters get the default charset and the null DataWeave accessor, unlike payload
            // and variables, which carry real accessors.
            ObjectFieldDefinition parameterDefinition = ObjectFieldDefinitionFactory.createFromObject(value, valueType, name, path, Charset.defaultCharset(), ObjectFieldDefinitionFactory.NULL_DW_ACCESSOR);
            setAllReadOnly(parameterDefinition);

            fields.add(parameterDefinition);
        });
        return new MessageProcessorInfo(null, componentLocation.getLocation(), fields, identifier);
    }

    /**
     * Recurses depth-first so nested elements of a parameter value are also locked against
     * editing.
     */
    private static void setAllReadOnly(ObjectFieldDefinition parameterDefinition) {
        parameterDefinition.setCanEdit(false);
        parameterDefinition.getInnerElements().forEach(MuleMessageInfoBuilder::setAllReadOnly);
    }

    private static void addPayloadDefinitions(MuleMessageInfo muleMessageInfo, Message message, Charset charset) {
        TypedValue<Object> payload = message.getPayload();
        ObjectFieldDefinition payloadDefinition = ObjectFieldDefinitionFactory.createFromObject(payload.getValue(), "payload", "payload", charset, "payload");
        // Attaches a ^mediaType child; it must follow createFromObject because it reads the
        // definition's accessor.
        addMimeTypeToDefinition(payload, payloadDefinition);
        TypedValue<Object> attributes = message.getAttributes();
        ObjectFieldDefinition attributesDefinition = ObjectFieldDefinitionFactory.createFromObject(attributes.getValue(), "attributes", "attributes", charset, "attributes");
        addMimeTypeToDefinition(attributes, attributesDefinition);
        muleMessageInfo.addDefinition(payloadDefinition);
        muleMessageInfo.addDefinition(attributesDefinition);
    }

    private static void addVariablesDefinitions(InterceptionEvent interceptionEvent, MuleMessageInfo result) {
        Map<String, TypedValue<?>> variables = interceptionEvent.getVariables();
        List<ObjectFieldDefinition> collectionOfVariables = new ArrayList<>();
        // The holder's display value is the variable count, e.g. three variables give "size = 3".
        ObjectFieldDefinition varsHolder = new ObjectFieldDefinition("vars", Map.class.getCanonicalName(), "size = " + variables.size(), collectionOfVariables, 0, new FieldPath("vars"), false, "vars");

        int i = 0;
        for (Map.Entry<String, TypedValue<?>> entryElement : variables.entrySet()) {
            String varName = entryElement.getKey();

            TypedValue varTypedValue = entryElement.getValue();
            Charset charset = calculateCharset(varTypedValue.getDataType());
            // The path is keyed by iteration index, not name: the second entry visited gets vars,
            // 1, value, so paths follow the map's iteration order. The DataWeave accessor, by
            // contrast, is built from the variable name.
            FieldPath source = createVarPath(Integer.toString(i));
            ObjectFieldDefinition variableDefinition = ObjectFieldDefinitionFactory.createFromObject(varTypedValue.getValue(), varName, source, charset, DataWeaveUtils.appendSelector("vars", varName));
            addMimeTypeToDefinition(varTypedValue, variableDefinition);
            collectionOfVariables.add(variableDefinition);
            i++;
        }
        result.addDefinition(varsHolder);
    }

    /**
     * For index "2" this returns the path vars, 2, value.
     */
    public static FieldPath createVarPath(String index) {
        FieldPath source = new FieldPath("vars");
        source = source.addChild(new FieldNode(index));
        source = source.addChild(new FieldNode("value"));
        return source;
    }

    public static void addMimeTypeToDefinition(TypedValue typedValue, ObjectFieldDefinition definition) {
        String dwAccessor = getMediaTypeDWAccessor(definition);
        // The media type child has an empty type and path and shows the RFC form of the media
        // type; its accessor is the parent's accessor plus ".^mediaType", e.g. payload.^mediaType.
        ObjectFieldDefinition mimeTypeDefinition = new ObjectFieldDefinition("^mediaType", "", typedValue.getDataType().getMediaType().toRfcString(), new ArrayList(), 0, new FieldPath(""), false, dwAccessor);
        definition.getInnerElements().add(mimeTypeDefinition);
    }

    public static String getMediaTypeDWAccessor(ObjectFieldDefinition definition) {
        return definition.getDwAccessor() + "." + "^mediaType";
    }

    public static Charset calculateCharset(DataType dataType) {
        // A media type without an explicit charset yields the JVM default charset.
        return dataType.getMediaType().getCharset().orElse(Charset.defaultCharset());
    }

    private static void addErrorDefinition(InterceptionEvent interceptionEvent, MuleMessageInfo result, Charset charset) {
        Optional<org.mule.runtime.api.message.Error> error = interceptionEvent.getError();
        // The error definition is added only when the event carries one; it reuses the payload's
        // charset.
        error.ifPresent(presentError -> {
            result.addDefinition(ObjectFieldDefinitionFactory.createFromObject(presentError, "error", "error", charset, "error"));
        });
    }

}
