/*
 * Checks that DefaultBatchJobInstance survives Kryo serialization in two ways: by reading binary
 * resources stored in older layouts, and by a serialize/deserialize round trip through
 * KryoSerializationProtocol. setUp starts the Mule context, publishes it as current, and builds
 * the expected variables, logging variables and a security context for a fixed user; doSetUp
 * builds the protocol. The stored-resource tests read through a standalone Kryo from
 * configureKryo. The round trip wraps the anonymous event from createPrivilegedEvent. All tests
 * compare id, owner job name and batch event fields with the values set up here.
 */
package com.garletia.mule.test.batch;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.serializers.MapSerializer;
import com.garletia.mule.runtime.module.batch.BatchEvent;
import com.garletia.mule.runtime.module.batch.BatchEventWithSecurity;
import com.garletia.mule.runtime.module.batch.BatchEventWithSpan;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchJobInstance;
import com.garletia.mule.runtime.module.batch.internal.kryo.BatchEventSerializer;
import com.garletia.mule.runtime.module.serialization.kryo.internal.ExternalKryoInstanceFactory;
import com.garletia.mule.runtime.module.serialization.kryo.internal.TypedValueKryoSerializer;
import com.garletia.mule.runtime.module.serialization.kryo.internal.compression.KryoCompressionMode;
import com.garletia.mule.runtime.module.serialization.kryo.internal.protocol.KryoSerializationProtocol;

import io.qameta.allure.Description;
import io.qameta.allure.Issue;
import io.qameta.allure.Issues;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;
import org.mule.functional.security.TestSingleUserSecurityProvider;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.message.ItemSequenceInfo;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.DefaultMuleAuthentication;
import org.mule.runtime.api.security.SecurityContext;
import org.mule.runtime.core.api.Injector;
import org.mule.runtime.core.api.construct.FlowConstruct;
import org.mule.runtime.core.api.context.notification.FlowCallStack;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.event.EventContextFactory;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.core.api.message.GroupCorrelation;
import org.mule.runtime.core.api.security.DefaultMuleCredentials;
import org.mule.runtime.core.internal.context.DefaultMuleContext;
import org.mule.runtime.core.privileged.event.BaseEventContext;
import org.mule.runtime.core.privileged.event.DefaultFlowCallStack;
import org.mule.runtime.core.privileged.event.PrivilegedEvent;
import org.mule.runtime.dsl.api.component.config.DefaultComponentLocation;
import org.mule.runtime.module.artifact.api.classloader.ClassLoaderRepository;
import org.mule.tck.junit4.AbstractMuleContextTestCase;
import org.objenesis.strategy.StdInstantiatorStrategy;

public class BatchJobInstanceAdapterSerializerTestCase extends AbstractMuleContextTestCase {

  /**
   * Created at construction, so the same mock goes both to the registry through
   * getStartUpRegistryObjects and to the protocol in doSetUp.
   */
  private ClassLoaderRepository classLoaderRepository = Mockito.mock(ClassLoaderRepository.class);
  private KryoSerializationProtocol serializationProtocol;
  /**
   * One entry, abc mapped to the string value, which matches what the fake event's getVariables
   * returns, so equality after reading shows the variables map came back intact.
   */
  private Map<String, TypedValue<?>> expectedVariables;
  private ComponentLocation location;
  /**
   * Returned as-is by the fake event and expected unchanged after reading; with three pairs, a
   * dropped entry shows up as a mismatch.
   */
  private Optional<Map<String, String>> loggingVariables;
  private SecurityContext securityContext;
  /**
   * Built during construction, before setUp runs. This works because the anonymous event reads
   * securityContext, loggingVariables and muleContext only when its getters are called, and by
   * then setUp has set them.
   */
  private final CoreEvent coreEvent = createPrivilegedEvent();

  @Before
  public void setUp() throws Exception {
    // Called explicitly so that muleContext exists before it is published below and used to
    // initialise the security provider.
    super.setUpMuleContext();
    // Publishes this context as the current one for the serialization code; tearDown resets it to
    // null so it does not carry over into later tests.
    DefaultMuleContext.currentMuleContext.set(muleContext);

    expectedVariables = new HashMap<>();
    expectedVariables.put("abc", TypedValue.of("value"));

    Map<String, String> loggingVariablesMap = new HashMap<>();
    loggingVariablesMap.put("abc", "xyz");
    loggingVariablesMap.put("amc", "yxl");
    loggingVariablesMap.put("thc", "pwr");
    loggingVariables = Optional.of(loggingVariablesMap);

    location = DefaultComponentLocation.from("/flow/p0");

    TestSingleUserSecurityProvider testSingleUserSecurityProvider = new TestSingleUserSecurityProvider();
    LifecycleUtils.initialiseIfNeeded(testSingleUserSecurityProvider, true, muleContext);

    // Wraps the fixed credentials testUsername and testPassword, which the round trip expects back
    // unchanged.
    securityContext =
        testSingleUserSecurityProvider
            .createSecurityContext(new DefaultMuleAuthentication(new DefaultMuleCredentials("testUsername",
                                                                                            "testPassword".toCharArray())));

  }

  @Override
  protected Map<String, Object> getStartUpRegistryObjects() {
    // Registers the mocked repository under the key _muleClassLoaderRepository, so registry
    // lookups return the same mock that the protocol receives.
    return Collections.singletonMap("_muleClassLoaderRepository", classLoaderRepository);
  }

  @After
  public void tearDown() {
    DefaultMuleContext.currentMuleContext.set(null);
  }

  @Override
  protected void doSetUp() throws Exception {
    super.doSetUp();
    // Uses no compression, the mocked repository and injector, and this test's class loader; it is
    // initialised right away so that serializationRoundTrip can use it.
    serializationProtocol =
        new KryoSerializationProtocol(new ExternalKryoInstanceFactory(), KryoCompressionMode.NONE, classLoaderRepository, getClass()
            .getClassLoader(), Mockito.mock(Injector.class));

    LifecycleUtils.initialiseIfNeeded(serializationProtocol);
  }

  /**
   * Writes with the protocol and reads the bytes straight back, so any field the serializer drops
   * appears as a mismatch in the caller's assertions.
   */
  private DefaultBatchJobInstance serializationRoundTrip(DefaultBatchJobInstance defaultBatchJobInstance)
      throws Exception {
    return deserialize(serialize(defaultBatchJobInstance));
  }

  private byte[] serialize(DefaultBatchJobInstance defaultBatchJobInstance) {
    return serializationProtocol.serialize(defaultBatchJobInstance);
  }

  private DefaultBatchJobInstance deserialize(byte[] bytes) {
    return (DefaultBatchJobInstance) serializationProtocol.deserialize(bytes);
  }

  @Test
  @Issues({@Issue("W-12394333"), @Issue("Verify that the old version of the BatchEvent inside BatchJobInstance we had saved using main code before the change to add serializedBatchJobInstanceSpan, can be deserialized")})
  public void verifyBatchJobInstanceAdapterWithOldBatchEventWithLoggingVariablesWithSecurityContextWithoutSpan()
      throws Exception {

    // Reads through a hand-configured Kryo rather than the protocol, so the stored stream is
    // decoded with exactly the registrations that configureKryo sets up.
    Kryo kryo = configureKryo();

    // Loaded from the classpath root; it holds an instance written with logging variables and a
    // security context but without the span field.
    Input input =
        new Input(getClass().getResourceAsStream("/" + "BatchJobInstanceWithLoggingVariablesWithSecurityWithoutSpan.bin"));
    DefaultBatchJobInstance actualResult = (DefaultBatchJobInstance) kryo.readClassAndObject(input);

    MatcherAssert.assertThat(actualResult.getId(), CoreMatchers.is("batch"));
    MatcherAssert.assertThat(actualResult.getOwnerJobName(), CoreMatchers.is("megaBatch"));

    MatcherAssert.assertThat(actualResult.getBatchEvent().getCorrelationId(), CoreMatchers.is("correlationId"));
    MatcherAssert.assertThat(actualResult.getBatchEvent().getVariables(), CoreMatchers.is(expectedVariables));
    MatcherAssert.assertThat(actualResult.getBatchEvent().getComponentLocation().getLocation(), CoreMatchers.is("/flow/p0"));
    MatcherAssert.assertThat(actualResult.getBatchEvent().getLoggingVariables(), CoreMatchers.is(loggingVariables));
    // Compared with literals rather than with securityContext, because these values come only from
    // the stored bytes.
    MatcherAssert.assertThat(actualResult.getBatchEvent().getSecurityContext().get().getAuthentication().getPrincipal(),
                             CoreMatchers.is("testUsername"));
    MatcherAssert.assertThat(actualResult.getBatchEvent().getSecurityContext().get().getAuthentication().getCredentials(),
                             CoreMatchers.is("testPassword"));
    // The stored instance predates the span field, so reading it must produce an empty span map,
    // not null.
    MatcherAssert.assertThat(actualResult.getBatchEvent().getSerializedBatchJobInstanceSpan(),
                             CoreMatchers.is(Collections.emptyMap()));
    input.close();
  }

  @Test
  @Issues({@Issue("W-12394333"), @Issue("Verify that the old version of the BatchEvent inside BatchJobInstance we had saved using main code before the change to add SecurityContext and serializedBatchJobInstanceSpan, can be deserialized")})
  public void verifyBatchJobInstanceAdapterWithOldBatchEventWithLoggingVariablesWithoutSecurityContextWithoutSpan()
      throws Exception {

    Kryo kryo = configureKryo();

    Input input =
        new Input(getClass().getResourceAsStream("/" + "BatchJobInstanceWithLoggingVariablesWithoutSecurityWithoutSpan.bin"));
    DefaultBatchJobInstance actualResult = (DefaultBatchJobInstance) kryo.readClassAndObject(input);

    MatcherAssert.assertThat(actualResult.getId(), CoreMatchers.is("batch"));
    MatcherAssert.assertThat(actualResult.getOwnerJobName(), CoreMatchers.is("megaBatch"));

    MatcherAssert.assertThat(actualResult.getBatchEvent().getCorrelationId(), CoreMatchers.is("correlationId"));
    MatcherAssert.assertThat(actualResult.getBatchEvent().getVariables(), CoreMatchers.is(expectedVariables));
    MatcherAssert.assertThat(actualResult.getBatchEvent().getComponentLocation().getLocation(), CoreMatchers.is("/flow/p0"));
    MatcherAssert.assertThat(actualResult.getBatchEvent().getLoggingVariables(), CoreMatchers.is(loggingVariables));
    // This stream has no security context at all, so the reader must yield Optional.empty rather
    // than fail.
    MatcherAssert.assertThat(actualResult.getBatchEvent().getSecurityContext(), CoreMatchers.is(Optional.empty()));
    MatcherAssert.assertThat(actualResult.getBatchEvent().getSerializedBatchJobInstanceSpan(),
                             CoreMatchers.is(Collections.emptyMap()));
    input.close();
  }

  private Kryo configureKryo() throws InitialisationException {
    MapSerializer mapSerializer = new MapSerializer();
    Kryo kryo = new Kryo();
    // Kryo first tries a no-argument constructor and falls back to Objenesis'
    // StdInstantiatorStrategy, which can create classes that lack one.
    kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
    // The execution class loader lets the class names written in the stream resolve to the
    // runtime's classes.
    kryo.setClassLoader(muleContext.getExecutionClassLoader());
    // Kryo numbers registrations in call order, so reordering these calls changes the ids this
    // instance assigns and expects.
    kryo.register(HashMap.class, mapSerializer);
    TypedValueKryoSerializer serializer = new TypedValueKryoSerializer();
    // The TypedValue serializer is initialised with muleContext before Kryo is allowed to use it.
    LifecycleUtils.initialiseIfNeeded(serializer, muleContext);
    kryo.register(TypedValue.class, serializer);
    kryo.register(LinkedHashMap.class, mapSerializer);
    // All three batch event classes are read through BatchEventSerializer, each with its own
    // instance bound to this Kryo, so older and newer event shapes go through the same code.
    kryo.register(BatchEvent.class, new BatchEventSerializer(kryo));
    kryo.register(BatchEventWithSecurity.class, new BatchEventSerializer(kryo));
    kryo.register(BatchEventWithSpan.class, new BatchEventSerializer(kryo));
    return kryo;
  }

  @Test
  @Issue("W-11493901")
  @Description("Verify serialization and deserialization of DefaultBatchJobInstance")
  public void defaultBatchJobInstanceSerializationRoundTrip() throws Exception {

    // Uses id batch and owner job megaBatch, the same values that the stored-resource tests
    // expect.
    DefaultBatchJobInstance defaultBatchJobInstance = new DefaultBatchJobInstance("batch", "megaBatch", coreEvent);

    DefaultBatchJobInstance actualResult = serializationRoundTrip(defaultBatchJobInstance);

    MatcherAssert.assertThat(actualResult.getId(), CoreMatchers.is("batch"));
    MatcherAssert.assertThat(actualResult.getOwnerJobName(), CoreMatchers.is("megaBatch"));

    MatcherAssert.assertThat(actualResult.getBatchEvent().getCorrelationId(), CoreMatchers.is("correlationId"));
    MatcherAssert.assertThat(actualResult.getBatchEvent().getVariables(), CoreMatchers.is(expectedVariables));
    MatcherAssert.assertThat(actualResult.getBatchEvent().getComponentLocation().getLocation(), CoreMatchers.is("/flow/p0"));
    MatcherAssert.assertThat(actualResult.getBatchEvent().getLoggingVariables(), CoreMatchers.is(loggingVariables));
    // Here the expected principal and credentials come from securityContext itself, because the
    // fake event returns that object.
    MatcherAssert.assertThat(actualResult.getBatchEvent().getSecurityContext().get().getAuthentication().getPrincipal(),
                             CoreMatchers.is(securityContext.getAuthentication().getPrincipal()));
    MatcherAssert.assertThat(actualResult.getBatchEvent().getSecurityContext().get().getAuthentication().getCredentials(),
                             CoreMatchers.is(securityContext.getAuthentication().getCredentials()));
    // The fake event carries no span, so the round trip yields an empty span map.
    MatcherAssert.assertThat(actualResult.getBatchEvent().getSerializedBatchJobInstanceSpan(),
                             CoreMatchers.is(Collections.emptyMap()));
  }

  /**
   * Builds a minimal anonymous PrivilegedEvent whose getters return fixed values or this test's
   * fields; getMessage, getLegacyCorrelationId and asBindingContext return null.
   */
  private PrivilegedEvent createPrivilegedEvent() {
    return new PrivilegedEvent() {

      @Override
      public SecurityContext getSecurityContext() {
        return securityContext;
      }

      @Override
      public Optional<GroupCorrelation> getGroupCorrelation() {
        return Optional.of(GroupCorrelation.of(12, 12));
      }

      @Override
      public FlowCallStack getFlowCallStack() {
        return DefaultFlowCallStack.newDefaultFlowCallStack();
      }

      @Override
      public Map<String, TypedValue<?>> getVariables() {
        Map<String, TypedValue<?>> variables = new HashMap<>();
        variables.put("abc", TypedValue.of("value"));
        return variables;
      }

      @Override
      public Map<String, TypedValue<?>> getParameters() {
        Map<String, TypedValue<?>> parameters = new HashMap<>();
        parameters.put("param1", TypedValue.of("param1value"));
        return parameters;
      }

      @Override
      public Message getMessage() {
        return null;
      }

      @Override
      public Optional<Authentication> getAuthentication() {
        return Optional.empty();
      }

      @Override
      public Optional<org.mule.runtime.api.message.Error> getError() {
        return Optional.empty();
      }

      @Override
      public String getCorrelationId() {
        // This value, not the root correlation id given to the context in getContext, is what the
        // tests expect as the batch event's correlation id.
        return "correlationId";
      }

      @Override
      public Optional<ItemSequenceInfo> getItemSequenceInfo() {
        return Optional.of(ItemSequenceInfo.of(10));
      }

      @Override
      public BaseEventContext getContext() {
        // Each call builds a new event context around a mocked FlowConstruct using muleContext's
        // event context service, so setUp must have run before it is called.
        FlowConstruct flow = Mockito.mock(FlowConstruct.class);
        BaseEventContext parentContext =
            (BaseEventContext) EventContextFactory.create(flow, muleContext.getEventContextService(),
                                                          DefaultComponentLocation.from("/flow/p0"), "root correlation id");
        return parentContext;
      }

      @Override
      public String getLegacyCorrelationId() {
        return null;
      }

      @Override
      public Optional<Map<String, String>> getLoggingVariables() {
        return loggingVariables;
      }

      @Override
      public boolean isNotificationsEnabled() {
        return false;
      }

      @Override
      public BindingContext asBindingContext() {
        return null;
      }


    };
  }
}
