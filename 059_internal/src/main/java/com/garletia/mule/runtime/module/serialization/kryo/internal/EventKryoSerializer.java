/*
 * Serializes an InternalEvent for Kryo as a fixed sequence of fields, and rebuilds it by calling
 * the constructor of DefaultEventBuilder.InternalEventImplementation through reflection. Write and
 * read must agree on the field order: context, error, item sequence info, legacy correlation id,
 * logging variables, message, a notifications flag, parameters, security context, a session
 * placeholder and variables. Internal parameters and the flow mediator and internal contexts are
 * never written, so read supplies an empty map and nulls for them. Copy skips the stream and uses
 * the event builder instead.
 */
package com.garletia.mule.runtime.module.serialization.kryo.internal;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.FieldSerializer;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.message.ItemSequenceInfo;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.security.SecurityContext;
import org.mule.runtime.core.api.util.CaseInsensitiveHashMap;
import org.mule.runtime.core.internal.event.DefaultEventBuilder;
import org.mule.runtime.core.internal.event.InternalEvent;
import org.mule.runtime.core.internal.message.EventInternalContext;
import org.mule.runtime.core.privileged.event.BaseEventContext;
import org.mule.runtime.core.privileged.event.MuleSession;
import org.mule.runtime.core.privileged.event.PrivilegedEvent;
import org.mule.runtime.core.privileged.event.context.FlowProcessMediatorContext;

final class EventKryoSerializer extends Serializer<InternalEvent> {

  private final FieldSerializer<DefaultEventBuilder.InternalEventImplementation> serializer;

  public EventKryoSerializer(Kryo kryo) {
    serializer = new FieldSerializer(kryo, DefaultEventBuilder.InternalEventImplementation.class);
  }

  @Override
  public void write(Kryo kryo, Output output, InternalEvent event) {
    // Each field is written with its class tag so that read can restore it with
    // readClassAndObject. Absent Optionals for error and logging variables are written as null,
    // and read passes that null to the constructor.
    kryo.writeClassAndObject(output, event.getContext());
    kryo.writeClassAndObject(output, event.getError().orElse(null));
    kryo.writeClassAndObject(output, event.getItemSequenceInfo());
    kryo.writeClassAndObject(output, event.getLegacyCorrelationId());
    kryo.writeClassAndObject(output, event.getLoggingVariables().orElse(null));
    kryo.writeClassAndObject(output, event.getMessage());
    // The notifications flag is always written as false, so every event read back from this writer
    // has notifications disabled.
    output.writeBoolean(false);
    kryo.writeClassAndObject(output, event.getParameters());
    kryo.writeClassAndObject(output, event.getSecurityContext());
    // The MuleSession class object itself is written, not a session, which keeps a slot in the
    // stream that read then discards.
    kryo.writeClassAndObject(output, MuleSession.class);
    kryo.writeClassAndObject(output, event.getVariables());
  }

  @Override
  public InternalEvent copy(Kryo kryo, InternalEvent original) {
    // The copy comes from the privileged event builder seeded with the original; no Kryo stream is
    // involved.
    return (InternalEvent) PrivilegedEvent.builder(original).build();
  }

  @Override
  public InternalEvent read(Kryo kryo, Input input, Class<InternalEvent> type) {

    // Reads must follow the exact order of write, and each cast assumes the stream was produced by
    // that method.
    final BaseEventContext context = (BaseEventContext) kryo.readClassAndObject(input);
    final org.mule.runtime.api.message.Error error = (org.mule.runtime.api.message.Error) kryo.readClassAndObject(input);
    // A null read back here becomes an empty Optional, because the constructor takes an Optional
    // in this slot.
    Optional<ItemSequenceInfo> itemSequenceInfo = (Optional<ItemSequenceInfo>) kryo.readClassAndObject(input);
    if (itemSequenceInfo == null) {
      itemSequenceInfo = Optional.empty();
    }
    final String legacyCorrelationId = (String) kryo.readClassAndObject(input);
    final CaseInsensitiveHashMap<String, String> loggingVariables =
        (CaseInsensitiveHashMap<String, String>) kryo.readClassAndObject(input);
    final Message message = (Message) kryo.readClassAndObject(input);
    final boolean notificationsEnabled = input.readBoolean();
    CaseInsensitiveHashMap<String, TypedValue<?>> parameters = CaseInsensitiveHashMap.emptyCaseInsensitiveMap();
    // If the peeked varint is 0, which is Kryo's null marker for writeClassAndObject, the
    // parameters were written as null. In that case the else branch consumes the one marker byte
    // and parameters keep the empty case-insensitive map, so the event never gets null parameters.
    if (!withoutParameters(input)) {
      parameters =
          (CaseInsensitiveHashMap<String, TypedValue<?>>) kryo.readClassAndObject(input);
    } else {
      input.readVarInt(true);
    }
    final SecurityContext securityContext = (SecurityContext) kryo.readClassAndObject(input);

    // The session is not serialized; the placeholder written in its place is read and discarded
    kryo.readClassAndObject(input);
    final CaseInsensitiveHashMap<String, TypedValue<?>> variables =
        (CaseInsensitiveHashMap<String, TypedValue<?>>) kryo.readClassAndObject(input);
    // Internal parameters and the five contexts below are not in the stream, so every event read
    // starts with an empty map and null contexts.
    Map<String, ?> internalParameters = Map.of();

    FlowProcessMediatorContext flowProcessMediatorContext = null;
    EventInternalContext sdkInternalContext = null;
    EventInternalContext foreachInternalContext = null;
    EventInternalContext sourcePolicyContext = null;
    EventInternalContext operationPolicyContext = null;

    Object innerInstance;
    Class<?> innerClass;
    try {
      // The implementation class is resolved by name at runtime; a lookup failure is rethrown
      // unchecked.
      innerClass = Class.forName("org.mule.runtime.core.internal.event.DefaultEventBuilder$InternalEventImplementation");
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
    Constructor<?> constructor;
    try {
      // The parameter types must match the declared constructor exactly, including the primitive
      // boolean. Any mismatch surfaces as a NoSuchMethodException wrapped in a RuntimeException.
      constructor = innerClass.getDeclaredConstructor(BaseEventContext.class,
                                                      Message.class,
                                                      CaseInsensitiveHashMap.class,
                                                      CaseInsensitiveHashMap.class,
                                                      CaseInsensitiveHashMap.class,
                                                      Map.class,
                                                      SecurityContext.class,
                                                      Optional.class,
                                                      FlowProcessMediatorContext.class,
                                                      EventInternalContext.class,
                                                      EventInternalContext.class,
                                                      EventInternalContext.class,
                                                      EventInternalContext.class,
                                                      org.mule.runtime.api.message.Error.class,
                                                      String.class,
                                                      boolean.class);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    }
    // Lets reflection invoke the constructor whatever its access modifier.
    constructor.setAccessible(true);
    try {
      // Arguments are positional. Variables, parameters and logging variables all have the
      // CaseInsensitiveHashMap type, so swapping them still compiles and runs but puts maps in the
      // wrong slots.
      innerInstance = constructor.newInstance(context,
                                              message,
                                              variables,
                                              parameters,
                                              loggingVariables,
                                              internalParameters,
                                              securityContext,
                                              itemSequenceInfo,
                                              flowProcessMediatorContext,
                                              sdkInternalContext,
                                              foreachInternalContext,
                                              sourcePolicyContext,
                                              operationPolicyContext,
                                              error,
                                              legacyCorrelationId,
                                              notificationsEnabled);
    } catch (ReflectiveOperationException e) {
      // Constructor failures, including exceptions thrown inside the constructor, are rethrown
      // unchecked.
      throw new RuntimeException(e);
    }
    return (InternalEvent) innerInstance;
  }

  // Peeks the next varint on a separate Input over the same buffer, so the original input is not consumed
  // and no copy of the array is needed. A value of 0 means the parameters were written as null.
  private boolean withoutParameters(Input input) {
    Input tempInput = new Input(input.getBuffer());
    tempInput.setPosition(input.position());
    // As an unsigned varint, only a single 0 byte decodes to 0, so any non-null class id yields
    // false.
    return tempInput.readVarInt(true) == 0;
  }

}
