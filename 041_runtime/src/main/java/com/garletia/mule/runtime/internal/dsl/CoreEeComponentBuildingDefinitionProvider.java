/*
 * Supplies the building definitions for configuration elements in the "ee" namespace, binding each
 * element identifier to a runtime class and wiring its attributes, text content, child elements
 * and fixed references to constructor arguments or setters. getComponentBuildingDefinitions chains
 * every definition off one namespace-only builder and collects the caching, transformation,
 * evaluation, event-copy, streaming and scheduler-pool elements into a new list on each call.
 * Parents such as transform, message, cache and scheduler-pools find their children by class or
 * wrapper identifier, so these must stay in step with the child definitions. Creating a provider
 * runs a license-check advice through a join point prepared once in the static initializer.
 */
package com.garletia.mule.runtime.internal.dsl;

import com.garletia.mule.runtime.cache.api.response.MuleEventCopier;
import com.garletia.mule.runtime.cache.internal.CachingMessageProcessor;
import com.garletia.mule.runtime.cache.internal.InvalidateCacheMessageProcessor;
import com.garletia.mule.runtime.cache.internal.InvalidateKeyMessageProcessor;
import com.garletia.mule.runtime.cache.internal.ObjectStoreCachingStrategy;
import com.garletia.mule.runtime.cache.internal.eventcopier.DefaultMuleEventCopier;
import com.garletia.mule.runtime.cache.internal.eventcopier.SerializableMuleEventCopier;
import com.garletia.mule.runtime.cache.internal.http.HttpCachingStrategy;
import com.garletia.mule.runtime.cache.internal.keygenerator.ExpressionMuleEventKeyGenerator;
import com.garletia.mule.runtime.core.internal.config.license.LicenseCheckAspect;
import com.garletia.mule.runtime.core.internal.config.scheduler.SchedulerPoolsArtifactConfig;
import com.garletia.mule.runtime.core.internal.processor.DynamicEvaluateProcessor;
import com.garletia.mule.runtime.core.internal.processor.DynamicEvaluateProcessorParameters;
import com.garletia.mule.runtime.core.internal.processor.MessageTransformation;
import com.garletia.mule.runtime.core.internal.processor.SetAttributesTransformationTarget;
import com.garletia.mule.runtime.core.internal.processor.SetPayloadTransformationTarget;
import com.garletia.mule.runtime.core.internal.processor.SetVariableTransformationTarget;
import com.garletia.mule.runtime.core.internal.processor.TransformMessageProcessor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.mule.runtime.api.util.DataUnit;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.api.streaming.bytes.CursorStreamProviderFactory;
import org.mule.runtime.core.api.streaming.object.CursorIteratorProviderFactory;
import org.mule.runtime.dsl.api.component.AttributeDefinition;
import org.mule.runtime.dsl.api.component.ComponentBuildingDefinition;
import org.mule.runtime.dsl.api.component.ComponentBuildingDefinitionProvider;
import org.mule.runtime.dsl.api.component.TypeDefinition;
import org.mule.runtime.extension.api.ExtensionConstants;
import org.mule.runtime.module.extension.internal.runtime.resolver.ValueResolver;

public class CoreEeComponentBuildingDefinitionProvider implements ComponentBuildingDefinitionProvider {

  /**
   * Static description of this class's constructor execution. It is created once by initJoinPoints
   * and combined with each new instance in the constructor to form the join point handed to the
   * license advice.
   */
  private static JoinPoint.StaticPart constructorJoinPoint;

  static {
    // Runs during class initialization, so constructorJoinPoint is already set before any
    // constructor reads it.
    initJoinPoints();
  }

  /**
   * The license aspect's before advice receives a join point whose this and target are both the
   * new instance. An exception thrown by the advice propagates out of the constructor, so no
   * provider is created.
   */
  public CoreEeComponentBuildingDefinitionProvider() {
    // License check runs before the constructor body
    JoinPoint point = Factory.makeJP(constructorJoinPoint, this, this);
    // aspectOf returns the aspect instance that owns the advice. The advice method is called by
    // its exact name, so renaming it in the aspect breaks this call.
    LicenseCheckAspect.aspectOf()
        .ajc$before$com_garletia_mule_runtime_core_internal_config_license_LicenseCheckAspect$1$679d227a(point);
  }

  /**
   * Needs no setup because the definitions are built on demand in getComponentBuildingDefinitions
   * rather than prepared here.
   */
  @Override
  public void init() {
    // Nothing to do
  }

  @Override
  public List<ComponentBuildingDefinition> getComponentBuildingDefinitions() {
    // Every definition below is chained off this builder, which fixes the "ee" namespace; each
    // chain then sets its own identifier and type.
    final ComponentBuildingDefinition.Builder baseDefinition = new ComponentBuildingDefinition.Builder().withNamespace("ee");

    final List<ComponentBuildingDefinition> definitions = new ArrayList<>();
    // Object store caching strategy: attribute names map one to one onto setter properties, except
    // that the synchronized attribute feeds synchronizedAccess. The keyGenerator property has two
    // sources: an inline keyGenerationExpression wrapped into a generator, or a keyGenerator-ref
    // bean reference. privateObjectStore and muleEventCopier come from child elements resolved by
    // their ValueResolver and MuleEventCopier types.
    definitions
        .add(baseDefinition.withIdentifier("object-store-caching-strategy")
            .withTypeDefinition(TypeDefinition.fromType(ObjectStoreCachingStrategy.class))
            .withSetterParameterDefinition("name",
                                           AttributeDefinition.Builder.fromSimpleParameter("name").build())
            .withSetterParameterDefinition("persistent",
                                           AttributeDefinition.Builder.fromSimpleParameter("persistent").build())
            .withSetterParameterDefinition("entryTTL",
                                           AttributeDefinition.Builder.fromSimpleParameter("entryTTL").build())
            .withSetterParameterDefinition("maxEntries",
                                           AttributeDefinition.Builder.fromSimpleParameter("maxEntries").build())
            .withSetterParameterDefinition("expirationInterval",
                                           AttributeDefinition.Builder.fromSimpleParameter("expirationInterval").build())
            .withSetterParameterDefinition("synchronizedAccess",
                                           AttributeDefinition.Builder.fromSimpleParameter("synchronized").build())
            .withSetterParameterDefinition("keyGenerator",
                                           AttributeDefinition.Builder
                                               .fromSimpleParameter("keyGenerationExpression", value -> {
                                                 // Turns the raw attribute, for example
                                                 // #[payload.id], into a fresh
                                                 // ExpressionMuleEventKeyGenerator holding that
                                                 // string as its expression. The cast assumes the
                                                 // attribute arrives as a String.
                                                 ExpressionMuleEventKeyGenerator expressionMuleEventKeyGenerator =
                                                     new ExpressionMuleEventKeyGenerator();
                                                 expressionMuleEventKeyGenerator.setExpression((String) value);
                                                 return expressionMuleEventKeyGenerator;
                                               })
                                               .build())
            .withSetterParameterDefinition("keyGenerator",
                                           AttributeDefinition.Builder
                                               .fromSimpleReferenceParameter("keyGenerator-ref")
                                               .build())
            .withSetterParameterDefinition("responseGenerator",
                                           AttributeDefinition.Builder
                                               .fromSimpleReferenceParameter("responseGenerator-ref")
                                               .build())
            .withSetterParameterDefinition("objectStore",
                                           AttributeDefinition.Builder
                                               .fromSimpleReferenceParameter("objectStore")
                                               .build())
            .withSetterParameterDefinition("privateObjectStore",
                                           AttributeDefinition.Builder
                                               .fromChildConfiguration(ValueResolver.class).build())
            .withSetterParameterDefinition("muleEventCopier",
                                           AttributeDefinition.Builder
                                               .fromChildConfiguration(MuleEventCopier.class)
                                               .build())
            .build());

    // Transform Message
    definitions
        .add(baseDefinition.withIdentifier("transform")
            .withTypeDefinition(TypeDefinition.fromType(TransformMessageProcessor.class))
            .withSetterParameterDefinition("messageTransformation",
                                           AttributeDefinition.Builder
                                               .fromChildConfiguration(MessageTransformation.class)
                                               .build())
            .withSetterParameterDefinition("variables",
                                           AttributeDefinition.Builder.fromChildConfiguration(LinkedList.class).build())
            .build());

    // Dynamic evaluate: the expression attribute is the single constructor argument, and
    // parameters is filled from the parameters child definition below. When targetValue is
    // omitted, the literal "#[payload]" is supplied, so a target always comes with a value
    // expression.
    definitions.add(baseDefinition.withIdentifier("dynamic-evaluate")
        .withTypeDefinition(TypeDefinition.fromType(DynamicEvaluateProcessor.class))
        .withConstructorParameterDefinition(AttributeDefinition.Builder.fromSimpleParameter("expression").build())
        .withSetterParameterDefinition("parameters", AttributeDefinition.Builder
            .fromChildConfiguration(DynamicEvaluateProcessorParameters.class).build())
        .withSetterParameterDefinition("target",
                                       AttributeDefinition.Builder.fromSimpleParameter("target").build())
        .withSetterParameterDefinition("targetValue",
                                       AttributeDefinition.Builder.fromSimpleParameter("targetValue")
                                           .withDefaultValue("#[payload]").build())
        .build());

    // The element's text content becomes the only constructor argument, which is how
    // dynamic-evaluate's parameters child is built.
    definitions.add(baseDefinition.withIdentifier("parameters")
        .withTypeDefinition(TypeDefinition.fromType(DynamicEvaluateProcessorParameters.class))
        .withConstructorParameterDefinition(AttributeDefinition.Builder.fromTextContent().build())
        .build());

    // Message Transformation
    definitions
        .add(baseDefinition.withIdentifier("message")
            .withTypeDefinition(TypeDefinition.fromType(MessageTransformation.class))
            .withSetterParameterDefinition("payloadTransformation",
                                           AttributeDefinition.Builder
                                               .fromChildConfiguration(SetPayloadTransformationTarget.class)
                                               .build())
            .withSetterParameterDefinition("attributesTransformation",
                                           AttributeDefinition.Builder
                                               .fromChildConfiguration(SetAttributesTransformationTarget.class)
                                               .build())
            .build());

    // Set payload target, picked up through its class by the message definition's
    // payloadTransformation setter. The script is the element's text content and resource is an
    // attribute.
    definitions
        .add(baseDefinition.withIdentifier("set-payload")
            .withTypeDefinition(TypeDefinition.fromType(SetPayloadTransformationTarget.class))
            .withSetterParameterDefinition("resource",
                                           AttributeDefinition.Builder.fromSimpleParameter("resource").build())
            .withSetterParameterDefinition("script",
                                           AttributeDefinition.Builder.fromTextContent().build())
            .build());

    // Same shape as set-payload but bound to SetAttributesTransformationTarget, so it fills the
    // message definition's attributesTransformation property instead.
    definitions
        .add(baseDefinition.withIdentifier("set-attributes")
            .withTypeDefinition(TypeDefinition.fromType(SetAttributesTransformationTarget.class))
            .withSetterParameterDefinition("resource",
                                           AttributeDefinition.Builder.fromSimpleParameter("resource").build())
            .withSetterParameterDefinition("script",
                                           AttributeDefinition.Builder.fromTextContent().build()).build());

    // A bare LinkedList, matching the LinkedList child type that the transform definition expects
    // for its variables property.
    definitions
        .add(baseDefinition.withIdentifier("variables")
            .withTypeDefinition(TypeDefinition.fromType(LinkedList.class)).build());

    // Set variable target: variableName reaches setVariableName and script is the text content.
    // streamingManager cannot be configured and always comes from the fixed reference
    // _muleStreamingManager, which gives process the manager it passes to StreamingUtils for
    // cursor-provider results.
    definitions
        .add(baseDefinition.withIdentifier("set-variable")
            .withTypeDefinition(TypeDefinition.fromType(SetVariableTransformationTarget.class))
            .withSetterParameterDefinition("resource",
                                           AttributeDefinition.Builder.fromSimpleParameter("resource").build())
            .withSetterParameterDefinition("variableName",
                                           AttributeDefinition.Builder.fromSimpleParameter("variableName").build())
            .withSetterParameterDefinition("script",
                                           AttributeDefinition.Builder.fromTextContent().build())
            .withSetterParameterDefinition("streamingManager",
                                           AttributeDefinition.Builder.fromFixedReference("_muleStreamingManager").build())
            .build());

    // Cache scope: filterExpression defaults to the string "true" when omitted, and the strategy
    // is looked up by the name in cachingStrategy-ref. Every nested processor element is gathered
    // into messageProcessors as a collection of Processor.
    definitions
        .add(baseDefinition.withIdentifier("cache")
            .withTypeDefinition(TypeDefinition.fromType(CachingMessageProcessor.class))
            .withSetterParameterDefinition("filterExpression",
                                           AttributeDefinition.Builder
                                               .fromSimpleParameter("filterExpression")
                                               .withDefaultValue("true").build())
            .withSetterParameterDefinition("cachingStrategy",
                                           AttributeDefinition.Builder
                                               .fromSimpleReferenceParameter("cachingStrategy-ref")
                                               .build())
            .withSetterParameterDefinition("messageProcessors",
                                           AttributeDefinition.Builder
                                               .fromChildCollectionConfiguration(Processor.class)
                                               .build())
            .build());

    // Invalidate cache takes only the strategy reference, with no key generator, unlike
    // invalidate-key below.
    definitions
        .add(baseDefinition.withIdentifier("invalidate-cache")
            .withTypeDefinition(TypeDefinition.fromType(InvalidateCacheMessageProcessor.class))
            .withSetterParameterDefinition("cachingStrategy",
                                           AttributeDefinition.Builder
                                               .fromSimpleReferenceParameter("cachingStrategy-ref")
                                               .build())
            .build());

    // Invalidate key combines a strategy reference with the same two keyGenerator sources used by
    // object-store-caching-strategy, here listed with the reference first.
    definitions
        .add(baseDefinition.withIdentifier("invalidate-key")
            .withTypeDefinition(TypeDefinition.fromType(InvalidateKeyMessageProcessor.class))
            .withSetterParameterDefinition("cachingStrategy",
                                           AttributeDefinition.Builder
                                               .fromSimpleReferenceParameter("cachingStrategy-ref")
                                               .build())
            .withSetterParameterDefinition("keyGenerator",
                                           AttributeDefinition.Builder
                                               .fromSimpleReferenceParameter("keyGenerator-ref")
                                               .build())
            .withSetterParameterDefinition("keyGenerator",
                                           AttributeDefinition.Builder
                                               .fromSimpleParameter("keyGenerationExpression", value -> {
                                                 // Same conversion as for the caching strategy: each
                                                 // expression string yields its own new generator
                                                 // instance.
                                                 ExpressionMuleEventKeyGenerator expressionMuleEventKeyGenerator =
                                                     new ExpressionMuleEventKeyGenerator();
                                                 expressionMuleEventKeyGenerator.setExpression((String) value);
                                                 return expressionMuleEventKeyGenerator;
                                               })
                                               .build())
            .build());

    // The HTTP caching strategy exposes only a name attribute.
    definitions
        .add(baseDefinition.withIdentifier("http-caching-strategy")
            .withTypeDefinition(TypeDefinition.fromType(HttpCachingStrategy.class))
            .withSetterParameterDefinition("name", AttributeDefinition.Builder.fromSimpleParameter("name").build())
            .build());

    // The two event-copy strategy elements take no attributes; choosing one element over the other
    // only decides which copier class is instantiated.
    definitions
        .add(baseDefinition.withIdentifier("simple-event-copy-strategy")
            .withTypeDefinition(TypeDefinition.fromType(DefaultMuleEventCopier.class))
            .build());

    definitions
        .add(baseDefinition.withIdentifier("serializable-event-copy-strategy")
            .withTypeDefinition(TypeDefinition.fromType(SerializableMuleEventCopier.class))
            .build());

    // The byte and object streaming definitions are added here, between the copy strategies and
    // the scheduler pools.
    definitions.addAll(getStreamingDefinitions(baseDefinition));

    // Scheduler pools: gracefulShutdownTimeout is a plain attribute. Each of the three pool
    // settings is a child configuration found under the wrapper identifier cpu-light, io or
    // cpu-intensive, and these match the identifiers of the pool definitions that follow.
    definitions
        .add(baseDefinition.withIdentifier("scheduler-pools")
            .withTypeDefinition(TypeDefinition.fromType(SchedulerPoolsArtifactConfig.class))
            .withSetterParameterDefinition("gracefulShutdownTimeout",
                                           AttributeDefinition.Builder
                                               .fromSimpleParameter("gracefulShutdownTimeout")
                                               .build())
            .withSetterParameterDefinition("cpuLightPoolConfig",
                                           AttributeDefinition.Builder
                                               .fromChildConfiguration(SchedulerPoolsArtifactConfig.CpuLightPoolConfig.class)
                                               .withWrapperIdentifier("cpu-light")
                                               .build())
            .withSetterParameterDefinition("ioPoolConfig",
                                           AttributeDefinition.Builder
                                               .fromChildConfiguration(SchedulerPoolsArtifactConfig.IoPoolConfig.class)
                                               .withWrapperIdentifier("io")
                                               .build())
            .withSetterParameterDefinition("cpuIntensivePoolConfig",
                                           AttributeDefinition.Builder
                                               .fromChildConfiguration(SchedulerPoolsArtifactConfig.CpuIntensivePoolConfig.class)
                                               .withWrapperIdentifier("cpu-intensive")
                                               .build())
            .build());

    // The CPU light pool takes a pool size and a queue size.
    definitions
        .add(baseDefinition.withIdentifier("cpu-light")
            .withTypeDefinition(TypeDefinition.fromType(SchedulerPoolsArtifactConfig.CpuLightPoolConfig.class))
            .withSetterParameterDefinition("poolSize",
                                           AttributeDefinition.Builder.fromSimpleParameter("poolSize").build())
            .withSetterParameterDefinition("queueSize",
                                           AttributeDefinition.Builder.fromSimpleParameter("queueSize").build())
            .build());

    // The IO pool is sized differently from the CPU pools: it has core and maximum pool sizes, a
    // queue size and a keepAlive value.
    definitions
        .add(baseDefinition.withIdentifier("io")
            .withTypeDefinition(TypeDefinition.fromType(SchedulerPoolsArtifactConfig.IoPoolConfig.class))
            .withSetterParameterDefinition("corePoolSize",
                                           AttributeDefinition.Builder.fromSimpleParameter("corePoolSize").build())
            .withSetterParameterDefinition("maxPoolSize",
                                           AttributeDefinition.Builder.fromSimpleParameter("maxPoolSize").build())
            .withSetterParameterDefinition("queueSize",
                                           AttributeDefinition.Builder.fromSimpleParameter("queueSize").build())
            .withSetterParameterDefinition("keepAlive",
                                           AttributeDefinition.Builder.fromSimpleParameter("keepAlive").build())
            .build());

    // The CPU intensive pool has the same two settings as cpu-light but binds to
    // CpuIntensivePoolConfig.
    definitions
        .add(baseDefinition.withIdentifier("cpu-intensive")
            .withTypeDefinition(TypeDefinition.fromType(SchedulerPoolsArtifactConfig.CpuIntensivePoolConfig.class))
            .withSetterParameterDefinition("poolSize",
                                           AttributeDefinition.Builder.fromSimpleParameter("poolSize").build())
            .withSetterParameterDefinition("queueSize",
                                           AttributeDefinition.Builder.fromSimpleParameter("queueSize").build())
            .build());

    // A new ArrayList is built and returned on each call, so every caller gets an independent,
    // modifiable list.
    return definitions;
  }

  /**
   * Builds the repeatable file store streaming elements. Each declares a cursor provider factory
   * interface as its type but leaves object creation to a file-store object factory class, which
   * receives the listed constructor arguments in their given order.
   */
  private List<ComponentBuildingDefinition> getStreamingDefinitions(ComponentBuildingDefinition.Builder baseDefinition) {
    List<ComponentBuildingDefinition> buildingDefinitions = new ArrayList<>();
    // For streams, inMemorySize defaults to 512 and bufferUnit to the name of the default byte
    // streaming data unit. The unit string is turned back into a DataUnit through enum valueOf,
    // which is case sensitive, so a unit not spelled exactly like a constant name, such as one in
    // lowercase, is rejected with IllegalArgumentException.
    buildingDefinitions.add(baseDefinition
        .withIdentifier("repeatable-file-store-stream")
        .withTypeDefinition(TypeDefinition.fromType(CursorStreamProviderFactory.class))
        .withObjectFactoryType(FileStoreCursorStreamProviderObjectFactory.class)
        .withConstructorParameterDefinition(AttributeDefinition.Builder.fromSimpleParameter("inMemorySize")
            .withDefaultValue(512).build())
        .withConstructorParameterDefinition(AttributeDefinition.Builder
            .fromSimpleParameter("bufferUnit", value -> DataUnit.valueOf((String) value))
            .withDefaultValue(ExtensionConstants.DEFAULT_BYTE_STREAMING_BUFFER_DATA_UNIT.name())
            .build())
        .build());
    // For iterables, the only argument is inMemoryObjects, which defaults to 100 when the
    // attribute is absent.
    buildingDefinitions.add(baseDefinition
        .withIdentifier("repeatable-file-store-iterable")
        .withTypeDefinition(TypeDefinition.fromType(CursorIteratorProviderFactory.class))
        .withObjectFactoryType(FileStoreCursorIteratorProviderObjectFactory.class)
        .withConstructorParameterDefinition(AttributeDefinition.Builder.fromSimpleParameter("inMemoryObjects")
            .withDefaultValue(100).build())
        .build());

    // The two streaming definitions are returned as a separate list, which the caller appends with
    // addAll.
    return buildingDefinitions;
  }

  /**
   * Creates the static join point for constructor execution. It records this class's source file
   * name and fully qualified name as plain strings, so those literals must follow any rename or
   * move of the class.
   */
  private static void initJoinPoints() {
    Factory factory = new Factory("CoreEeComponentBuildingDefinitionProvider.java",
                                  CoreEeComponentBuildingDefinitionProvider.class);
    // makeSJP records the join point kind as constructor-execution with a constructor signature
    // naming this class; the result is kept in the static field that every constructor call reads.
    constructorJoinPoint = factory.makeSJP("constructor-execution",
                                           factory.makeConstructorSig("1",
                                                                      "com.garletia.mule.runtime.internal.dsl.CoreEeComponentBuildingDefinitionProvider",
                                                                      "", "", ""),
                                           62);
  }

}
