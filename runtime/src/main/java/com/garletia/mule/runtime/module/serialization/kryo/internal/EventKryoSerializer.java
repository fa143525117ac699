/*
 * Serializes an internal event for Kryo as a fixed sequence of eleven slots, and rebuilds it by
 * calling the constructor of the builder's inner event implementation through reflection. write
 * and read must visit the slots in exactly the same order, because each slot is identified only by
 * its position. Fields not written here, such as internal parameters and the policy and mediator
 * contexts, come back empty or null. copy does not touch a stream and goes through the event
 * builder instead.
 */
package com.garletia.mule.runtime.module.serialization.kryo.internal;

import static java.util.Map.of;
import static java.util.Optional.empty;
import static org.mule.runtime.core.api.util.CaseInsensitiveHashMap.emptyCaseInsensitiveMap;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.FieldSerializer;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.message.Error;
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
    this.serializer = new FieldSerializer<>(kryo, DefaultEventBuilder.InternalEventImplementation.class);
  }

  @Override
  public void write(Kryo kryo, Output output, InternalEvent object) {
    // Slot order is the wire format: read consumes the same eleven slots in the same sequence, so
    // adding, removing or reordering one on either side shifts every later slot.
    kryo.writeClassAndObject(output, object.getContext());
    // An absent error is written as a plain null rather than as an Optional, so read can cast the
    // slot straight to Error.
    kryo.writeClassAndObject(output, object.getError().orElse(null));
    // Unlike the error, the item sequence info is written as the Optional itself; read still
    // accepts a null here and turns it into an empty Optional.
    kryo.writeClassAndObject(output, object.getItemSequenceInfo());
    kryo.writeClassAndObject(output, object.getLegacyCorrelationId());
    kryo.writeClassAndObject(output, object.getLoggingVariables().orElse(null));
    kryo.writeClassAndObject(output, object.getMessage());
    // The notifications flag is written as false for every event, so read always passes false to
    // the constructor.
    output.writeBoolean(false);
    kryo.writeClassAndObject(output, object.getParameters());
    kryo.writeClassAndObject(output, object.getSecurityContext());
    // The session slot carries the MuleSession class object rather than a session; read consumes
    // and discards it so that the variables slot after it stays aligned.
    kryo.writeClassAndObject(output, MuleSession.class);
    kryo.writeClassAndObject(output, object.getVariables());
  }

  @Override
  public InternalEvent read(Kryo kryo, Input input, Class<InternalEvent> type) {
    BaseEventContext context = (BaseEventContext) kryo.readClassAndObject(input);
    Error error = (Error) kryo.readClassAndObject(input);
    Optional<ItemSequenceInfo> itemSequenceInfo = (Optional<ItemSequenceInfo>) kryo.readClassAndObject(input);
    if (itemSequenceInfo == null) {
      itemSequenceInfo = empty();
    }
    String legacyCorrelationId = (String) kryo.readClassAndObject(input);
    CaseInsensitiveHashMap<String, String> loggingVariables =
        (CaseInsensitiveHashMap<String, String>) kryo.readClassAndObject(input);
    Message message = (Message) kryo.readClassAndObject(input);
    boolean notificationsEnabled = input.readBoolean();
    // A null parameters slot reads as null, having consumed its null marker, and becomes an empty
    // map instead.
    CaseInsensitiveHashMap<String, TypedValue<?>> parameters =
        (CaseInsensitiveHashMap<String, TypedValue<?>>) kryo.readClassAndObject(input);
    if (parameters == null) {
      parameters = emptyCaseInsensitiveMap();
    }
    SecurityContext securityContext = (SecurityContext) kryo.readClassAndObject(input);
    /* session = */kryo.readClassAndObject(input);
    CaseInsensitiveHashMap<String, TypedValue<?>> variables =
        (CaseInsensitiveHashMap<String, TypedValue<?>>) kryo.readClassAndObject(input);
    // Internal parameters and the five context values below are not in the stream, so the rebuilt
    // event gets an empty immutable map and nulls for them.
    Map<String, ?> internalParameters = of();

    FlowProcessMediatorContext flowProcessMediatorContext = null;
    EventInternalContext sdkInternalContext = null;
    EventInternalContext foreachInternalContext = null;
    EventInternalContext sourcePolicyContext = null;
    EventInternalContext operationPolicyContext = null;

    Class<?> innerClass = null;
    try {
      // The nested class is resolved by its binary name, with $ before the inner class name; if it
      // cannot be found, the checked exception is rethrown unchecked.
      innerClass = Class.forName("org.mule.runtime.core.internal.event.DefaultEventBuilder$InternalEventImplementation");
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
    Constructor<?> con = null;
    try {
      // The sixteen parameter types must match the constructor's declared signature exactly, or
      // getDeclaredConstructor throws NoSuchMethodException, which is rethrown unchecked.
      con = innerClass.getDeclaredConstructor(BaseEventContext.class,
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
                                              Error.class,
                                              String.class,
                                              Boolean.TYPE);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    }
    // setAccessible lets newInstance call the constructor even when it is not public.
    con.setAccessible(true);
    Object obj = null;
    try {
      // Arguments are matched by position: variables, parameters and logging variables all share
      // the CaseInsensitiveHashMap type, so swapping two of them would still pass the reflective
      // type check but put the values in the wrong map.
      obj = con.newInstance(context,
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
      throw new RuntimeException(e);
    }
    return (InternalEvent) obj;
  }

  @Override
  public InternalEvent copy(Kryo kryo, InternalEvent original) {
    // The copy is rebuilt through the event builder seeded with the original, rather than by a
    // serialize and deserialize round trip.
    return (InternalEvent) PrivilegedEvent.builder(original).build();
  }
}
