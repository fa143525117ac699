/*
 * Registers the XML building definitions for the "batch" namespace, mapping each element and its
 * attributes or child elements onto the runtime classes that implement it. The seven definitions
 * nest by declared type: an aggregator child inside step, BatchStepAdapter children inside
 * process-records, an expiration child inside history, and on-complete, history and
 * process-records children inside job. Simple attributes are bound to setters or to constructor
 * arguments, with enum text converted by the library converter and the scheduling strategy by a
 * local one. The constructor runs a license check before any definition can be requested, and init
 * has nothing to prepare.
 */
package com.garletia.mule.runtime.module.batch.internal.config;

import static java.lang.String.format;
import static org.mule.runtime.dsl.api.component.AttributeDefinition.Builder.fromChildCollectionConfiguration;
import static org.mule.runtime.dsl.api.component.AttributeDefinition.Builder.fromChildConfiguration;
import static org.mule.runtime.dsl.api.component.AttributeDefinition.Builder.fromReferenceObject;
import static org.mule.runtime.dsl.api.component.AttributeDefinition.Builder.fromSimpleParameter;
import static org.mule.runtime.dsl.api.component.CommonTypeConverters.stringToEnumConverter;
import static org.mule.runtime.dsl.api.component.TypeDefinition.fromType;

import com.garletia.mule.runtime.core.internal.config.license.MuleEmbeddedLicenseCheck;
import com.garletia.mule.runtime.module.batch.api.extension.record.AcceptRecordPolicy;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.engine.history.HistoryExpirationCriteria;
import com.garletia.mule.runtime.module.batch.engine.history.HistoryExpirationPolicy;
import com.garletia.mule.runtime.module.batch.internal.BatchMessageBlock;
import com.garletia.mule.runtime.module.batch.internal.BatchRecordProcessors;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchJob;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStep;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStepAggregator;
import com.garletia.mule.runtime.module.batch.internal.scheduling.CreationTimeSequentialSchedulingStrategy;
import com.garletia.mule.runtime.module.batch.internal.scheduling.RoundRobinBatchJobSchedulingStrategy;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.dsl.api.component.ComponentBuildingDefinition;
import org.mule.runtime.dsl.api.component.ComponentBuildingDefinitionProvider;
import org.mule.runtime.dsl.api.component.TypeConverter;

public class BatchBuildingDefinitionProvider implements ComponentBuildingDefinitionProvider {

  /**
   * Used both as the setter property name and as the XML attribute name on the job element, so the
   * two always stay identical.
   */
  private static final String MAX_CONCURRENCY = "maxConcurrency";

  /**
   * An exception thrown by the license check, which uses this class's own class loader, would stop
   * construction, so getComponentBuildingDefinitions is never reached on that instance.
   */
  public BatchBuildingDefinitionProvider() {
    MuleEmbeddedLicenseCheck.checkLicense(getClass().getClassLoader());
  }

  /**
   * Left empty because every definition is created inside getComponentBuildingDefinitions, so
   * there is no state to set up beforehand.
   */
  @Override
  public void init() {

  }

  /**
   * Builds a new immutable list with fresh definitions on each call. Constructor parameter
   * definitions are positional, so their order must follow the argument order of the target
   * constructor. For example, HistoryExpirationCriteria receives maxAge first and then ageUnit,
   * and DefaultBatchJob receives jobName, blockSize and then the MuleContext.
   */
  @Override
  public List<ComponentBuildingDefinition> getComponentBuildingDefinitions() {

    // Setter definitions pair a property name with its source: an attribute, a single child of a
    // type, or all children of a type as a collection. Most attribute names equal their property
    // names, but on the job element the jobInstanceId attribute feeds jobInstanceIdExpression and
    // schedulingStrategy feeds batchJobInstanceSchedulingStrategy. blockSize becomes 100 when the
    // attribute is absent, and the MuleContext argument is resolved as a reference object rather
    // than read from XML. acceptPolicy and ageUnit pass through stringToEnumConverter for
    // AcceptRecordPolicy and TimeUnit respectively.
    return List.of(
                   new ComponentBuildingDefinition.Builder()
                       .withNamespace("batch")
                       .withIdentifier("aggregator")
                       .withTypeDefinition(fromType(DefaultBatchStepAggregator.class))
                       .withSetterParameterDefinition("size", fromSimpleParameter("size").build())
                       .withSetterParameterDefinition("streaming", fromSimpleParameter("streaming").build())
                       .withSetterParameterDefinition("preserveMimeTypes", fromSimpleParameter("preserveMimeTypes").build())
                       .withSetterParameterDefinition("messageProcessors",
                                                      fromChildCollectionConfiguration(Processor.class).build())
                       .build(),
                   new ComponentBuildingDefinition.Builder()
                       .withNamespace("batch")
                       .withIdentifier("on-complete")
                       .withTypeDefinition(fromType(BatchMessageBlock.class))
                       .withSetterParameterDefinition("messageProcessors",
                                                      fromChildCollectionConfiguration(Processor.class).build())
                       .build(),
                   new ComponentBuildingDefinition.Builder()
                       .withNamespace("batch")
                       .withIdentifier("step")
                       .withTypeDefinition(fromType(DefaultBatchStep.class))
                       .withSetterParameterDefinition("batchStepAggregator",
                                                      fromChildConfiguration(DefaultBatchStepAggregator.class).build())
                       .withSetterParameterDefinition("name", fromSimpleParameter("name").build())
                       .withSetterParameterDefinition("acceptExpression", fromSimpleParameter("acceptExpression").build())
                       .withSetterParameterDefinition("acceptPolicy",
                                                      fromSimpleParameter("acceptPolicy",
                                                                          stringToEnumConverter(AcceptRecordPolicy.class))
                                                                              .build())
                       .withSetterParameterDefinition("messageProcessors",
                                                      fromChildCollectionConfiguration(Processor.class).build())
                       .build(),
                   new ComponentBuildingDefinition.Builder()
                       .withNamespace("batch")
                       .withIdentifier("process-records")
                       .withTypeDefinition(fromType(BatchRecordProcessors.class))
                       .withSetterParameterDefinition("steps",
                                                      fromChildCollectionConfiguration(BatchStepAdapter.class).build())
                       .build(),

                   // history purging criteria
                   new ComponentBuildingDefinition.Builder()
                       .withNamespace("batch")
                       .withIdentifier("expiration")
                       .withTypeDefinition(fromType(HistoryExpirationCriteria.class))
                       .withConstructorParameterDefinition(fromSimpleParameter("maxAge").build())
                       .withConstructorParameterDefinition(fromSimpleParameter("ageUnit",
                                                                               stringToEnumConverter(
                                                                                                     TimeUnit.class))
                                                                                                         .build())
                       .build(),
                   new ComponentBuildingDefinition.Builder()
                       .withNamespace("batch")
                       .withIdentifier("history")
                       .withTypeDefinition(fromType(HistoryExpirationPolicy.class))
                       .withConstructorParameterDefinition(fromChildConfiguration(HistoryExpirationCriteria.class).build())
                       .build(),
                   new ComponentBuildingDefinition.Builder()
                       .withNamespace("batch")
                       .withIdentifier("job")
                       .withTypeDefinition(fromType(DefaultBatchJob.class))
                       .withConstructorParameterDefinition(fromSimpleParameter("jobName").build())
                       .withConstructorParameterDefinition(fromSimpleParameter("blockSize").withDefaultValue(100).build())
                       .withConstructorParameterDefinition(fromReferenceObject(MuleContext.class).build())
                       .withSetterParameterDefinition("onCompleteBlock",
                                                      fromChildConfiguration(BatchMessageBlock.class).build())
                       .withSetterParameterDefinition("maxFailedRecords", fromSimpleParameter("maxFailedRecords").build())
                       .withSetterParameterDefinition("historyExpirationPolicy",
                                                      fromChildConfiguration(HistoryExpirationPolicy.class).build())
                       .withSetterParameterDefinition(MAX_CONCURRENCY, fromSimpleParameter(MAX_CONCURRENCY).build())
                       .withSetterParameterDefinition("target", fromSimpleParameter("target").build())
                       .withSetterParameterDefinition("targetValue", fromSimpleParameter("targetValue").build())
                       .withSetterParameterDefinition("jobInstanceIdExpression",
                                                      fromSimpleParameter("jobInstanceId")
                                                          .build())
                       .withSetterParameterDefinition("recordProcessors",
                                                      fromChildConfiguration(BatchRecordProcessors.class)
                                                          .build())
                       .withSetterParameterDefinition("batchJobInstanceSchedulingStrategy",
                                                      fromSimpleParameter("schedulingStrategy",
                                                                          getSchedulingStrategyTypeConverter())
                                                                              .build())
                       .build());
  }

  /**
   * Returns a converter that turns the schedulingStrategy attribute text into a strategy instance,
   * creating a new object on every conversion.
   */
  private TypeConverter getSchedulingStrategyTypeConverter() {
    return schedulingStrategy -> {
      // Matching is exact and case-sensitive: "ROUND_ROBIN" selects the round-robin strategy,
      // while "round_robin" falls through to the exception.
      if ("ROUND_ROBIN".equals(schedulingStrategy)) {
        return new RoundRobinBatchJobSchedulingStrategy();
      } else if ("ORDERED_SEQUENTIAL".equals(schedulingStrategy)) {
        return new CreationTimeSequentialSchedulingStrategy();
      }
      // Reached for any other text, including null, because the constant sits on the left of
      // equals. For example, a null value yields the message "'null' is not a valid
      // schedulingStrategy value".
      throw new IllegalArgumentException(format("'%s' is not a valid schedulingStrategy value", schedulingStrategy));
    };
  }
}
