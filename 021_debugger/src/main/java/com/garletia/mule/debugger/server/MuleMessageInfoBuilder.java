/*
 * Builds the MuleMessageInfo snapshot the debugger shows for an intercepted event. It turns the
 * payload, attributes, variables, error, correlation id, item sequence info and the current
 * processor's parameters into trees of ObjectFieldDefinition. create is the entry point: it fills
 * the result in a fixed order, and each private helper appends one part. The payload's media-type
 * charset is computed once and reused for attributes, error and item sequence info, while each
 * variable uses its own charset. Payload, attributes and each variable also get an extra child
 * holding their media type, reached by a DataWeave accessor ending in "^mediaType".
 */
package com.garletia.mule.debugger.server;

import com.garletia.mule.debugger.MuleDebuggingContext;
import com.garletia.mule.debugger.response.FieldNode;
import com.garletia.mule.debugger.response.FieldPath;
import com.garletia.mule.debugger.response.MessageProcessorInfo;
import com.garletia.mule.debugger.response.MuleMessageInfo;
import com.garletia.mule.debugger.response.ObjectFieldDefinition;
import com.garletia.mule.debugger.response.ObjectFieldDefinitionFactory;
import com.garletia.mule.debugger.util.DataWeaveUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.interception.InterceptionEvent;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.expression.ExpressionRuntimeException;

public class MuleMessageInfoBuilder {
  /**
   * The name used by the MuleMessageInfoBuilder to represent a DW MediaType
   */
  public static final String MEDIA_TYPE_NAME = "^mediaType";

  /**
   * Definitions are added in this order: payload, attributes, vars, error if present,
   * correlationId, then itemSequenceInfo if present. Events without an error or sequence info
   * simply lack those entries.
   */
  public static MuleMessageInfo create(MuleDebuggingContext debuggingContext) {

    final InterceptionEvent interceptionEvent = debuggingContext.getInterceptionEvent();
    final MuleMessageInfo result = new MuleMessageInfo();
    result.setAppName(debuggingContext.getAppName());
    // The result's correlation id comes from the event context, while the correlationId definition
    // added below reads interceptionEvent.getCorrelationId() instead.
    result.setCorrelationId(interceptionEvent.getContext().getCorrelationId());
    result.setMessageProcessorInfo(createMessageProcessorInfo(debuggingContext));
    final Message message = interceptionEvent.getMessage();

    // The charset comes from the payload's media type, or the JVM default if it declares none. It
    // is also passed on for attributes, error and item sequence info.
    final Charset charset = calculateCharset(message.getPayload().getDataType());
    addPayloadDefinitions(result, message, charset);

    addVariablesDefinitions(interceptionEvent, result);
    addErrorDefinition(interceptionEvent, result, charset);

    result.addDefinition(ObjectFieldDefinitionFactory.createSimpleField(interceptionEvent.getCorrelationId(),
                                                                        interceptionEvent.getCorrelationId().getClass(),
                                                                        "correlationId", 0, new FieldPath("correlationId"), false,
                                                                        "correlationId"));

    interceptionEvent.getItemSequenceInfo().ifPresent(itemSequenceInfo -> result
        .addDefinition(ObjectFieldDefinitionFactory.createFromObject(itemSequenceInfo, "itemSequenceInfo", "itemSequenceInfo",
                                                                     charset, "itemSequenceInfo")));
    return result;
  }

  /**
   * Resolves each processor parameter into a read-only definition under a synthetic root. A
   * parameter named "config" gets the path SYNTHETIC_OPERATION_ROOT/config, or
   * SYNTHETIC_OPERATION_ERROR_ROOT/config when resolving it threw. Resolution failures become
   * displayed values instead of propagating, so one failing expression does not abort the whole
   * snapshot.
   */
  private static MessageProcessorInfo createMessageProcessorInfo(MuleDebuggingContext debuggingContext) {
    final ComponentLocation componentLocation = debuggingContext.getComponentLocation();
    final String identifier = componentLocation.getComponentIdentifier().getIdentifier().getName();
    final ArrayList<ObjectFieldDefinition> fields = new ArrayList<>();

    debuggingContext.getParameters().values().forEach(processorParameterValue -> {
      final String name = processorParameterValue.parameterName();
      Object value;
      Class<?> valueType;
      String rootSource;
      try {
        value = processorParameterValue.resolveValue();
        // A parameter that resolves to null is passed on with a null type.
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
      final FieldPath path = new FieldPath(rootSource).addChild(new FieldNode(name));
      final ObjectFieldDefinition parameterDefinition =
          ObjectFieldDefinitionFactory.createFromObject(value, valueType, name, path, Charset.defaultCharset(),
                                                        ObjectFieldDefinitionFactory.NULL_DW_ACCESSOR);
      setAllReadOnly(parameterDefinition);
      fields.add(parameterDefinition);
    });

    return new MessageProcessorInfo(null, componentLocation.getLocation(), fields, identifier);
  }

  /**
   * Recurses through every inner element so that no nested field of a parameter can be edited;
   * recursion depth equals the nesting depth of the definition tree.
   */
  private static void setAllReadOnly(ObjectFieldDefinition parameterDefinition) {
    parameterDefinition.setCanEdit(false);
    parameterDefinition.getInnerElements().forEach(MuleMessageInfoBuilder::setAllReadOnly);
  }

  private static void addPayloadDefinitions(MuleMessageInfo muleMessageInfo, Message message, Charset charset) {
    final TypedValue<Object> payload = message.getPayload();
    final ObjectFieldDefinition payloadDefinition =
        ObjectFieldDefinitionFactory.createFromObject(payload.getValue(), "payload", "payload", charset, "payload");
    // The media-type child is attached before the definition is added to the result, so it is
    // already among the payload's inner elements when added.
    addMimeTypeToDefinition(payload, payloadDefinition);
    final TypedValue<Object> attributes = message.getAttributes();
    final ObjectFieldDefinition attributesDefinition =
        ObjectFieldDefinitionFactory.createFromObject(attributes.getValue(), "attributes", "attributes", charset, "attributes");
    addMimeTypeToDefinition(attributes, attributesDefinition);
    muleMessageInfo.addDefinition(payloadDefinition);
    muleMessageInfo.addDefinition(attributesDefinition);
  }

  private static void addVariablesDefinitions(InterceptionEvent interceptionEvent,
                                              MuleMessageInfo result) {
    final Map<String, TypedValue<?>> variables = interceptionEvent.getVariables();

    List<ObjectFieldDefinition> collectionOfVariables = new ArrayList<>();
    // The holder's value text reports the count, e.g. "size = 3" for three variables; its child
    // list is filled by the loop below after the holder is created.
    final ObjectFieldDefinition varsHolder =
        new ObjectFieldDefinition("vars", Map.class.getCanonicalName(), "size = " + variables.size(), collectionOfVariables, 0,
                                  new FieldPath("vars"), false, "vars");

    // The index follows the map's iteration order and becomes the path segment, so the third
    // variable visited gets vars/2/value. The variable's name appears only in the definition's
    // name and accessor, not in its path.
    int i = 0;
    for (Map.Entry<String, TypedValue<?>> entryElement : variables.entrySet()) {
      final String varName = entryElement.getKey();
      final TypedValue varTypedValue = entryElement.getValue();
      final Charset charset = calculateCharset(varTypedValue.getDataType());
      FieldPath source = createVarPath(Integer.toString(i));
      final ObjectFieldDefinition variableDefinition =
          ObjectFieldDefinitionFactory.createFromObject(varTypedValue.getValue(), varName, source, charset,
                                                        DataWeaveUtils.appendSelector("vars", varName));
      addMimeTypeToDefinition(varTypedValue, variableDefinition);
      collectionOfVariables.add(variableDefinition);
      i++;
    }

    result.addDefinition(varsHolder);
  }

  /**
   * Builds the three-level path vars/<index>/value; for index "0" that is vars, then 0, then
   * value.
   */
  public static FieldPath createVarPath(String index) {
    FieldPath source = new FieldPath("vars");
    source = source.addChild(new FieldNode(index));
    source = source.addChild(new FieldNode("value"));
    return source;
  }


  /**
   * Appends a child named "^mediaType" whose value is the RFC string of the typed value's media
   * type, with an empty type name, empty path and no children. The definition's inner-element list
   * is modified in place, so it must accept additions.
   */
  public static void addMimeTypeToDefinition(TypedValue typedValue, ObjectFieldDefinition definition) {
    String dwAccessor = getMediaTypeDWAccessor(definition);
    ObjectFieldDefinition mimeTypeDefinition =
        new ObjectFieldDefinition(MEDIA_TYPE_NAME, "", typedValue.getDataType().getMediaType().toRfcString(), new ArrayList<>(), 0,
                                  new FieldPath(""), false, dwAccessor);
    definition.getInnerElements().add(mimeTypeDefinition);
  }

  /**
   * For a definition whose accessor is "payload" this yields "payload.^mediaType".
   */
  public static String getMediaTypeDWAccessor(ObjectFieldDefinition definition) {
    return definition.getDwAccessor() + "." + MEDIA_TYPE_NAME;
  }

  /**
   * Falls back to the JVM default charset when the media type carries no charset.
   */
  public static Charset calculateCharset(DataType dataType) {
    return (Charset) dataType.getMediaType().getCharset().orElse(Charset.defaultCharset());
  }

  /**
   * Adds an "error" definition only when the event carries an error, encoded with the payload's
   * charset.
   */
  private static void addErrorDefinition(InterceptionEvent interceptionEvent, MuleMessageInfo result, Charset charset) {
    Optional<org.mule.runtime.api.message.Error> error = interceptionEvent.getError();
    error.ifPresent(presentError -> {
      result.addDefinition(ObjectFieldDefinitionFactory
          .createFromObject(presentError, "error", "error", charset, "error"));
    });
  }

}
