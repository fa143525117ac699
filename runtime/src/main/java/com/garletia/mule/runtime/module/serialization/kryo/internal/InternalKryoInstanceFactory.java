package com.garletia.mule.runtime.module.serialization.kryo.internal;

import com.esotericsoftware.kryo.Kryo;
import com.garletia.mule.runtime.module.serialization.kryo.internal.serializers.DefaultMessageBuilderSerializer;
import com.garletia.mule.runtime.module.serialization.kryo.internal.serializers.ReentrantReadWriteLockSerializer;
import com.garletia.mule.runtime.module.serialization.kryo.internal.serializers.ResultSerializer;
import com.garletia.mule.runtime.module.serialization.kryo.internal.serializers.StoreValueSerializer;
import com.garletia.mule.runtime.module.serialization.kryo.internal.serializers.StoredObjectSerializer;

import java.util.Optional;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.streaming.bytes.CursorStreamProvider;
import org.mule.runtime.core.internal.event.InternalEvent;
import org.mule.runtime.core.internal.message.DefaultMessageBuilder;
import org.mule.runtime.core.internal.util.CaseInsensitiveHashMap;
import org.mule.runtime.core.internal.util.store.MonitoredObjectStoreWrapper;
import org.mule.runtime.core.internal.util.store.PersistentObjectStorePartition;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.module.artifact.api.classloader.ClassLoaderRepository;
import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * Kryo instances for what the runtime serializes for itself (object stores, cluster, streaming buffers): classes need no
 * registration and no no-argument constructor, and the runtime's own types get their serializers.
 */
public class InternalKryoInstanceFactory implements KryoInstanceFactory {

  @Override
  public Kryo getInstance(ClassLoader classLoader, Optional<ClassLoaderRepository> optionalClassLoaderRepository) {
    Kryo kryo = new Kryo();
    // Class names in the stream are resolved through this loader, so each loader needs its own
    // instance.
    kryo.setClassLoader(classLoader);
    // Unregistered classes are written by name, so reader and writer need not register the same
    // classes in the same order.
    kryo.setRegistrationRequired(false);
    // Uses a no-argument constructor when one exists, otherwise Objenesis, which creates the
    // object without running any constructor.
    kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
    // The event serializer is an instance bound to this Kryo; the serializers given by class are
    // created by Kryo itself.
    kryo.addDefaultSerializer(InternalEvent.class, new EventKryoSerializer(kryo));
    kryo.addDefaultSerializer(TypedValue.class, TypedValueKryoSerializer.class);
    kryo.addDefaultSerializer(DefaultMessageBuilder.class, DefaultMessageBuilderSerializer.class);
    kryo.addDefaultSerializer(CursorStreamProvider.class, CursorStreamProviderKryoSerializer.class);
    kryo.addDefaultSerializer(Result.class, ResultSerializer.class);
    kryo.addDefaultSerializer(MonitoredObjectStoreWrapper.StoredObject.class, StoredObjectSerializer.class);
    kryo.addDefaultSerializer(PersistentObjectStorePartition.StoreValue.class, StoreValueSerializer.class);
    kryo.addDefaultSerializer(ReentrantReadWriteLock.class, ReentrantReadWriteLockSerializer.class);
    kryo.addDefaultSerializer(CaseInsensitiveHashMap.class, new CaseInsensitiveHashMapSerializer());
    // That class adds the serializers for the immutable map variants itself.
    ImmutableCaseInsensitiveHashMapSerializer.registerSerializers(kryo);
    return kryo;
  }
}
