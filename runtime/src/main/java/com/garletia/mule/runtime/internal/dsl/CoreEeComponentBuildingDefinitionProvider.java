/*
 * Maps each element of the ee configuration namespace to the type the runtime builds for it, and
 * says how its attributes and child elements fill constructor arguments or setters.
 * getComponentBuildingDefinitions builds a new list on each call from one builder that carries
 * only the namespace. It adds the processor and caching definitions, then the streaming
 * definitions from getStreamingDefinitions, then the scheduler pool ones. Parents receive children
 * by type: transform takes a message child and a variables list, and scheduler-pools takes its
 * four pools through wrapper elements. The constructor runs a license check before any definition
 * is available.
 */
package com.garletia.mule.runtime.internal.dsl;

import static org.mule.runtime.dsl.api.component.AttributeDefinition.Builder.fromChildCollectionConfiguration;
import static org.mule.runtime.dsl.api.component.AttributeDefinition.Builder.fromChildConfiguration;
import static org.mule.runtime.dsl.api.component.AttributeDefinition.Builder.fromFixedReference;
import static org.mule.runtime.dsl.api.component.AttributeDefinition.Builder.fromSimpleParameter;
import static org.mule.runtime.dsl.api.component.AttributeDefinition.Builder.fromSimpleReferenceParameter;
import static org.mule.runtime.dsl.api.component.TypeDefinition.fromType;
import static org.mule.runtime.extension.api.ExtensionConstants.DEFAULT_BYTE_STREAMING_BUFFER_DATA_UNIT;

import com.garletia.mule.runtime.cache.api.response.MuleEventCopier;
import com.garletia.mule.runtime.cache.internal.CachingMessageProcessor;
import com.garletia.mule.runtime.cache.internal.InvalidateCacheMessageProcessor;
import com.garletia.mule.runtime.cache.internal.InvalidateKeyMessageProcessor;
import com.garletia.mule.runtime.cache.internal.ObjectStoreCachingStrategy;
import com.garletia.mule.runtime.cache.internal.eventcopier.DefaultMuleEventCopier;
import com.garletia.mule.runtime.cache.internal.eventcopier.SerializableMuleEventCopier;
import com.garletia.mule.runtime.cache.internal.keygenerator.ExpressionMuleEventKeyGenerator;
import com.garletia.mule.runtime.core.internal.config.license.MuleEmbeddedLicenseCheck;
import com.garletia.mule.runtime.core.internal.config.scheduler.SchedulerPoolsArtifactConfigFactory;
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

import org.mule.runtime.api.scheduler.SchedulerPoolStrategy;
import org.mule.runtime.api.util.DataUnit;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.api.streaming.bytes.CursorStreamProviderFactory;
import org.mule.runtime.core.api.streaming.object.CursorIteratorProviderFactory;
import org.mule.runtime.dsl.api.component.ComponentBuildingDefinition;
import org.mule.runtime.dsl.api.component.ComponentBuildingDefinitionProvider;
import org.mule.runtime.module.extension.api.runtime.resolver.ValueResolver;

/**
 * Definition provider for the ee namespace.
 */
public class CoreEeComponentBuildingDefinitionProvider implements ComponentBuildingDefinitionProvider {

  /**
   * The embedded license check runs with this class's loader at construction time, so it happens
   * before init or getComponentBuildingDefinitions can be called on the instance.
   */
  public CoreEeComponentBuildingDefinitionProvider() {
    MuleEmbeddedLicenseCheck.checkLicense(getClass().getClassLoader());
  }

  /**
   * Nothing is prepared here; all definitions are produced on demand by
   * getComponentBuildingDefinitions.
   */
  @Override
  public void init() {}

  @Override
  public List<ComponentBuildingDefinition> getComponentBuildingDefinitions() {
    // Every definition below is built off this builder, so each one is in the ee namespace and
    // adds its own identifier, type and parameters before build.
    ComponentBuildingDefinition.Builder baseDefinition = new ComponentBuildingDefinition.Builder<>().withNamespace("ee");

    List<ComponentBuildingDefinition> definitions = new ArrayList<>();

    // Most simple attributes go to same-named setters, but the synchronized attribute feeds
    // synchronizedAccess. objectStore, keyGenerator-ref and responseGenerator-ref refer to other
    // beans, while privateObjectStore and muleEventCopier come from a nested child of the matching
    // type.
    definitions.add(baseDefinition.withIdentifier("object-store-caching-strategy")
        .withTypeDefinition(fromType(ObjectStoreCachingStrategy.class)).withSetterParameterDefinition("name",
                                                                                                      fromSimpleParameter("name")
                                                                                                          .build())
        .withSetterParameterDefinition("persistent", fromSimpleParameter("persistent").build())
        .withSetterParameterDefinition("entryTTL", fromSimpleParameter("entryTTL").build())
        .withSetterParameterDefinition("maxEntries", fromSimpleParameter("maxEntries").build())
        .withSetterParameterDefinition("expirationInterval", fromSimpleParameter("expirationInterval")
            .build())
        .withSetterParameterDefinition("synchronizedAccess", fromSimpleParameter("synchronized")
            .build())
        .withSetterParameterDefinition("keyGenerator", fromSimpleParameter("keyGenerationExpression",
                                                                           value -> {
                                                                             // Turns the keyGenerationExpression text into an
                                                                             // expression key generator; the cast expects the
                                                                             // attribute value as a String. This attribute and
                                                                             // keyGenerator-ref both target the keyGenerator
                                                                             // setter, so either form supplies the key generator.
                                                                             ExpressionMuleEventKeyGenerator expressionMuleEventKeyGenerator =
                                                                                 new ExpressionMuleEventKeyGenerator();
                                                                             expressionMuleEventKeyGenerator
                                                                                 .setExpression((String) value);
                                                                             return expressionMuleEventKeyGenerator;
                                                                           })
            .build())
        .withSetterParameterDefinition("keyGenerator",
                                       fromSimpleReferenceParameter("keyGenerator-ref")
                                           .build())
        .withSetterParameterDefinition("responseGenerator",
                                       fromSimpleReferenceParameter("responseGenerator-ref")
                                           .build())
        .withSetterParameterDefinition("objectStore",
                                       fromSimpleReferenceParameter("objectStore")
                                           .build())
        .withSetterParameterDefinition("privateObjectStore",
                                       fromChildConfiguration(ValueResolver.class).build())
        .withSetterParameterDefinition("muleEventCopier",
                                       fromChildConfiguration(MuleEventCopier.class).build())
        .build());

    // transform takes its message child as messageTransformation and a variables child as a
    // LinkedList, which the variables definition below builds.
    definitions.add(baseDefinition.withIdentifier("transform").withTypeDefinition(fromType(TransformMessageProcessor.class))
        .withSetterParameterDefinition("messageTransformation",
                                       fromChildConfiguration(MessageTransformation.class).build())
        .withSetterParameterDefinition("variables", fromChildConfiguration(LinkedList.class).build())
        .build());

    // The expression attribute is a constructor argument, so it is fixed when the processor is
    // created; target and targetValue are set afterwards, and targetValue becomes #[payload] when
    // the attribute is absent.
    definitions
        .add(baseDefinition.withIdentifier("dynamic-evaluate").withTypeDefinition(fromType(DynamicEvaluateProcessor.class))
            .withConstructorParameterDefinition(fromSimpleParameter("expression").build())
            .withSetterParameterDefinition("parameters",
                                           fromChildConfiguration(DynamicEvaluateProcessorParameters.class)
                                               .build())
            .withSetterParameterDefinition("target", fromSimpleParameter("target")
                .build())
            .withSetterParameterDefinition("targetValue", fromSimpleParameter("targetValue")
                .withDefaultValue("#[payload]").build())
            .build());

    // The parameters attribute becomes the constructor argument of the object that
    // dynamic-evaluate receives through its parameters setter.
    definitions.add(baseDefinition.withIdentifier("parameters")
        .withTypeDefinition(fromType(DynamicEvaluateProcessorParameters.class))
        .withConstructorParameterDefinition(fromSimpleParameter("parameters").build())
        .build());

    // message groups the payload and attributes transformations, each taken from a set-payload or
    // set-attributes child defined next.
    definitions.add(baseDefinition.withIdentifier("message").withTypeDefinition(fromType(MessageTransformation.class))
        .withSetterParameterDefinition("payloadTransformation",
                                       fromChildConfiguration(SetPayloadTransformationTarget.class).build())
        .withSetterParameterDefinition("attributesTransformation",
                                       fromChildConfiguration(SetAttributesTransformationTarget.class).build())
        .build());

    // set-payload and set-attributes take the same resource and script attributes, differing only
    // in the type they build.
    definitions.add(baseDefinition.withIdentifier("set-payload").withTypeDefinition(fromType(SetPayloadTransformationTarget.class))
        .withSetterParameterDefinition("resource", fromSimpleParameter("resource").build())
        .withSetterParameterDefinition("script", fromSimpleParameter("script").build())
        .build());

    definitions.add(baseDefinition.withIdentifier("set-attributes")
        .withTypeDefinition(fromType(SetAttributesTransformationTarget.class))
        .withSetterParameterDefinition("resource", fromSimpleParameter("resource").build())
        .withSetterParameterDefinition("script", fromSimpleParameter("script").build())
        .build());

    // variables builds a LinkedList with no parameters of its own; transform receives it through
    // its variables setter.
    definitions.add(baseDefinition.withIdentifier("variables").withTypeDefinition(fromType(LinkedList.class))
        .build());

    // The streaming manager comes from the fixed reference _muleStreamingManager rather than an
    // attribute, so configuration cannot replace it.
    definitions.add(baseDefinition.withIdentifier("set-variable").withTypeDefinition(fromType(SetVariableTransformationTarget.class))
        .withSetterParameterDefinition("resource", fromSimpleParameter("resource").build())
        .withSetterParameterDefinition("variableName", fromSimpleParameter("variableName").build())
        .withSetterParameterDefinition("script", fromSimpleParameter("script").build())
        .withSetterParameterDefinition("streamingManager",
                                       fromFixedReference("_muleStreamingManager").build())
        .build());

    // cache collects every nested Processor into messageProcessors and gets its strategy from
    // cachingStrategy-ref; filterExpression is the text true when omitted.
    definitions.add(baseDefinition.withIdentifier("cache").withTypeDefinition(fromType(CachingMessageProcessor.class))
        .withSetterParameterDefinition("filterExpression",
                                       fromSimpleParameter("filterExpression").withDefaultValue("true")
                                           .build())
        .withSetterParameterDefinition("cachingStrategy",
                                       fromSimpleReferenceParameter("cachingStrategy-ref")
                                           .build())
        .withSetterParameterDefinition("messageProcessors",
                                       fromChildCollectionConfiguration(Processor.class).build())
        .build());

    // invalidate-cache needs only the strategy reference.
    definitions
        .add(baseDefinition.withIdentifier("invalidate-cache").withTypeDefinition(fromType(InvalidateCacheMessageProcessor.class))
            .withSetterParameterDefinition("cachingStrategy",
                                           fromSimpleReferenceParameter("cachingStrategy-ref")
                                               .build())
            .build());

    // invalidate-key accepts its key generator in the same two ways as the caching strategy: a
    // keyGenerator-ref bean or a keyGenerationExpression converted by the lambda below.
    definitions.add(baseDefinition.withIdentifier("invalidate-key").withTypeDefinition(fromType(InvalidateKeyMessageProcessor.class))
        .withSetterParameterDefinition("cachingStrategy",
                                       fromSimpleReferenceParameter("cachingStrategy-ref")
                                           .build())
        .withSetterParameterDefinition("keyGenerator",
                                       fromSimpleReferenceParameter("keyGenerator-ref")
                                           .build())
        .withSetterParameterDefinition("keyGenerator", fromSimpleParameter("keyGenerationExpression",
                                                                           value -> {
                                                                             // The conversion is the same as in the caching
                                                                             // strategy: the expression text becomes an
                                                                             // expression key generator.
                                                                             ExpressionMuleEventKeyGenerator expressionMuleEventKeyGenerator =
                                                                                 new ExpressionMuleEventKeyGenerator();
                                                                             expressionMuleEventKeyGenerator
                                                                                 .setExpression((String) value);
                                                                             return expressionMuleEventKeyGenerator;
                                                                           })
            .build())
        .build());

    // The two event copy strategies take no attributes; choosing the element chooses the copier
    // type.
    definitions.add(baseDefinition.withIdentifier("simple-event-copy-strategy")
        .withTypeDefinition(fromType(DefaultMuleEventCopier.class))
        .build());

    definitions.add(baseDefinition.withIdentifier("serializable-event-copy-strategy")
        .withTypeDefinition(fromType(SerializableMuleEventCopier.class))
        .build());

    // Adds the repeatable file-store stream and iterable definitions built by
    // getStreamingDefinitions.
    definitions.addAll(getStreamingDefinitions(baseDefinition));
    // scheduler-pools is produced by SchedulerPoolsArtifactConfigObjectFactory and registered as
    // _muleSchedulerPoolsArtifactConfig. poolStrategy goes through SchedulerPoolStrategy.valueOf,
    // so the text must match a constant name exactly, case included; any other value makes valueOf
    // throw IllegalArgumentException. Each pool config comes from a child inside a wrapper element
    // named uber, cpu-light, io or cpu-intensive.
    definitions.add(baseDefinition.withIdentifier("scheduler-pools")
        .withTypeDefinition(fromType(SchedulerPoolsArtifactConfigFactory.class))
        .withObjectFactoryType(SchedulerPoolsArtifactConfigObjectFactory.class)
        .withRegistrationName("_muleSchedulerPoolsArtifactConfig")
        .withSetterParameterDefinition("poolStrategy", fromSimpleParameter("poolStrategy",
                                                                           v -> SchedulerPoolStrategy.valueOf((String) v))
                                                                               .build())
        .withSetterParameterDefinition("gracefulShutdownTimeout", fromSimpleParameter("gracefulShutdownTimeout").build())
        .withSetterParameterDefinition("uberPoolConfig",
                                       fromChildConfiguration(SchedulerPoolsArtifactConfigFactory.IoPoolConfig.class)
                                           .withWrapperIdentifier("uber")
                                           .build())
        .withSetterParameterDefinition("cpuLightPoolConfig",
                                       fromChildConfiguration(SchedulerPoolsArtifactConfigFactory.CpuLightPoolConfig.class)
                                           .withWrapperIdentifier("cpu-light")
                                           .build())
        .withSetterParameterDefinition("ioPoolConfig",
                                       fromChildConfiguration(SchedulerPoolsArtifactConfigFactory.IoPoolConfig.class)
                                           .withWrapperIdentifier("io")
                                           .build())
        .withSetterParameterDefinition("cpuIntensivePoolConfig",
                                       fromChildConfiguration(SchedulerPoolsArtifactConfigFactory.CpuIntensivePoolConfig.class)
                                           .withWrapperIdentifier("cpu-intensive")
                                           .build())
        .build());

    // The cpu-light pool is sized by poolSize and queueSize alone.
    definitions.add(baseDefinition.withIdentifier("cpu-light")
        .withTypeDefinition(fromType(SchedulerPoolsArtifactConfigFactory.CpuLightPoolConfig.class))
        .withSetterParameterDefinition("poolSize", fromSimpleParameter("poolSize").build())
        .withSetterParameterDefinition("queueSize", fromSimpleParameter("queueSize").build())
        .build());

    // uber reuses the IoPoolConfig type of io with the same four attributes; the wrapper element,
    // not the type, decides whether the result lands in uberPoolConfig or ioPoolConfig.
    definitions.add(baseDefinition.withIdentifier("uber")
        .withTypeDefinition(fromType(SchedulerPoolsArtifactConfigFactory.IoPoolConfig.class))
        .withSetterParameterDefinition("corePoolSize", fromSimpleParameter("corePoolSize").build())
        .withSetterParameterDefinition("maxPoolSize", fromSimpleParameter("maxPoolSize").build())
        .withSetterParameterDefinition("queueSize", fromSimpleParameter("queueSize").build())
        .withSetterParameterDefinition("keepAlive", fromSimpleParameter("keepAlive").build())
        .build());

    definitions.add(baseDefinition.withIdentifier("io")
        .withTypeDefinition(fromType(SchedulerPoolsArtifactConfigFactory.IoPoolConfig.class))
        .withSetterParameterDefinition("corePoolSize", fromSimpleParameter("corePoolSize").build())
        .withSetterParameterDefinition("maxPoolSize", fromSimpleParameter("maxPoolSize").build())
        .withSetterParameterDefinition("queueSize", fromSimpleParameter("queueSize").build())
        .withSetterParameterDefinition("keepAlive", fromSimpleParameter("keepAlive").build())
        .build());

    // cpu-intensive has the same two attributes as cpu-light but builds the CpuIntensivePoolConfig
    // type.
    definitions.add(baseDefinition.withIdentifier("cpu-intensive")
        .withTypeDefinition(fromType(SchedulerPoolsArtifactConfigFactory.CpuIntensivePoolConfig.class))
        .withSetterParameterDefinition("poolSize", fromSimpleParameter("poolSize").build())
        .withSetterParameterDefinition("queueSize", fromSimpleParameter("queueSize").build())
        .build());

    return definitions;
  }

  /**
   * Builds the two file-store streaming elements from the base builder passed in, so they share
   * the ee namespace.
   */
  private List<ComponentBuildingDefinition> getStreamingDefinitions(ComponentBuildingDefinition.Builder baseDefinition) {
    List<ComponentBuildingDefinition> buildingDefinitions = new ArrayList<>();

    // repeatable-file-store-stream is made by FileStoreCursorStreamProviderObjectFactory from
    // three constructor arguments in its constructor's order: inMemorySize, bufferUnit and
    // eagerInit. inMemorySize defaults to 512, and bufferUnit to the name of the default byte
    // buffer unit, which DataUnit.valueOf converts back, so with neither set the in-memory limit
    // is 512 of that unit. eagerInit has no default; when it is null the factory uses the
    // eager-read runtime feature flag.
    buildingDefinitions.add(baseDefinition.withIdentifier("repeatable-file-store-stream")
        .withTypeDefinition(fromType(CursorStreamProviderFactory.class))
        .withObjectFactoryType(FileStoreCursorStreamProviderObjectFactory.class)
        .withConstructorParameterDefinition(fromSimpleParameter("inMemorySize").withDefaultValue(512).build())
        .withConstructorParameterDefinition(fromSimpleParameter("bufferUnit", value -> DataUnit.valueOf((String) value))
            .withDefaultValue(DEFAULT_BYTE_STREAMING_BUFFER_DATA_UNIT.name())
            .build())
        .withConstructorParameterDefinition(fromSimpleParameter("eagerInit").build())
        .build());

    // repeatable-file-store-iterable passes inMemoryObjects, 100 when omitted, as the single
    // constructor argument of its object factory.
    buildingDefinitions.add(baseDefinition.withIdentifier("repeatable-file-store-iterable")
        .withTypeDefinition(fromType(CursorIteratorProviderFactory.class))
        .withObjectFactoryType(FileStoreCursorIteratorProviderObjectFactory.class)
        .withConstructorParameterDefinition(fromSimpleParameter("inMemoryObjects").withDefaultValue(100).build())
        .build());

    return buildingDefinitions;
  }

}
