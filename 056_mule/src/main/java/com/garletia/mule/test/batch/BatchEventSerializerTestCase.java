/*
 * Round-trips batch events through Kryo and checks that each field survives: the correlation id,
 * typed variables, component location, logging variables, security context and serialized span
 * map. Most tests use the KryoSerializationProtocol built in doSetUp. Others use a bare Kryo from
 * configureKryo, which registers BatchEventSerializer for all three event classes. Stored binary
 * resources on the classpath are read back to check that events without security or span data come
 * back as BatchEventWithSpan with empty defaults. setUp stores the Mule context as the current
 * context, tearDown resets it to null, and setUp also fills the fixture fields the tests build
 * their events from.
 */
package com.garletia.mule.test.batch;

import static org.hamcrest.CoreMatchers.instanceOf;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.initialiseIfNeeded;

import com.esotericsoftware.kryo.ClassResolver;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.MapSerializer;
import com.esotericsoftware.kryo.util.DefaultClassResolver;
import com.garletia.mule.runtime.module.batch.BatchEvent;
import com.garletia.mule.runtime.module.batch.BatchEventWithSecurity;
import com.garletia.mule.runtime.module.batch.BatchEventWithSpan;
import com.garletia.mule.runtime.module.batch.internal.engine.LegacyAwareObjectSerializerWrapper;
import com.garletia.mule.runtime.module.batch.internal.kryo.BatchEventSerializer;
import com.garletia.mule.runtime.module.serialization.kryo.internal.AbstractKryoInstanceFactory;
import com.garletia.mule.runtime.module.serialization.kryo.internal.ExternalKryoInstanceFactory;
import com.garletia.mule.runtime.module.serialization.kryo.internal.TypedValueKryoSerializer;
import com.garletia.mule.runtime.module.serialization.kryo.internal.compression.KryoCompressionMode;
import com.garletia.mule.runtime.module.serialization.kryo.internal.protocol.KryoSerializationProtocol;

import io.qameta.allure.Description;
import io.qameta.allure.Issue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mule.functional.security.TestSingleUserSecurityProvider;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.security.DefaultMuleAuthentication;
import org.mule.runtime.api.security.SecurityContext;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.api.serialization.SerializationProtocol;
import org.mule.runtime.core.api.Injector;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.core.api.security.DefaultMuleCredentials;
import org.mule.runtime.core.internal.context.DefaultMuleContext;
import org.mule.runtime.dsl.api.component.config.DefaultComponentLocation;
import org.mule.runtime.module.artifact.api.classloader.ClassLoaderRepository;
import org.mule.tck.junit4.AbstractMuleContextTestCase;
import org.mule.tck.size.SmallTest;
import org.objenesis.strategy.StdInstantiatorStrategy;

@SmallTest
public class BatchEventSerializerTestCase extends AbstractMuleContextTestCase {

  /**
   * Built in doSetUp with compression off; the serialize and deserialize helpers go through it, so
   * those tests exercise the full protocol and not just Kryo.
   */
  private SerializationProtocol serializationProtocol;
  /**
   * Three String-valued entries; round-trip tests compare the result to this map with Map
   * equality, so TypedValue.equals decides those assertions as well as the per-key value checks.
   */
  private Map<String, TypedValue<?>> variables;
  private ComponentLocation location;
  /**
   * Wrapped in Optional because the event constructors take the logging variables as an Optional;
   * a present map is what lets the tests call get() on the deserialized value.
   */
  private Optional<Map<String, String>> loggingVariables;
  private Map<String, String> serializedBatchJobInstanceSpan;
  /**
   * Created in setUp from a single-user provider; tests compare the principal and credentials of
   * the deserialized context against this one rather than against literals.
   */
  private SecurityContext securityContext;

  /**
   * Registers a mocked ClassLoaderRepository under the _muleClassLoaderRepository key when the
   * test Mule context starts, so no real repository has to be built.
   */
  @Override
  protected Map<String, Object> getStartUpRegistryObjects() {
    final Map<String, Object> objects = new HashMap<>();
    objects.put("_muleClassLoaderRepository", mock(ClassLoaderRepository.class));
    return objects;
  }

  @Before
  public void setUp() throws Exception {
    // The context is created first, and the next line makes it the current context, which tearDown
    // sets back to null so it does not carry over to later tests.
    super.setUpMuleContext();
    DefaultMuleContext.currentMuleContext.set(muleContext);
    variables = new HashMap<>();
    variables.put("user1", TypedValue.of("Sam"));
    variables.put("user2", TypedValue.of("Doshi"));
    variables.put("user3", TypedValue.of("Jason"));
    // After a round trip the tests compare the location string, the part count and the first
    // part's path against this value.
    location = DefaultComponentLocation.from("/flows/p0/proc");
    Map<String, String> loggingVariablesMap = new HashMap<>();
    loggingVariablesMap.put("abc", "xyz");
    loggingVariablesMap.put("amc", "yxl");
    loggingVariablesMap.put("thc", "pwr");
    loggingVariables = Optional.of(loggingVariablesMap);
    serializedBatchJobInstanceSpan = new HashMap<>();
    serializedBatchJobInstanceSpan.put("span1", "spanValue");
    serializedBatchJobInstanceSpan.put("span2", "spanValue2");
    serializedBatchJobInstanceSpan.put("span3", "spanValue3");
    // The provider is initialised before createSecurityContext is called; its credentials are
    // testUsername and testPassword, the same plain strings the stored-resource test expects.
    TestSingleUserSecurityProvider testSingleUserSecurityProvider = new TestSingleUserSecurityProvider();
    initialiseIfNeeded(testSingleUserSecurityProvider);
    securityContext = testSingleUserSecurityProvider
        .createSecurityContext(new DefaultMuleAuthentication(new DefaultMuleCredentials("testUsername", "testPassword".toCharArray())));
  }

  @After
  public void tearDown() {
    DefaultMuleContext.currentMuleContext.set(null);
  }

  /**
   * Kryo instances come from ExternalKryoInstanceFactory, the class loader repository and injector
   * are mocks, and classes resolve through this test's own class loader.
   */
  @Override
  protected void doSetUp() throws Exception {
    super.doSetUp();
    serializationProtocol = new KryoSerializationProtocol(new ExternalKryoInstanceFactory(),
                                                          KryoCompressionMode.NONE,
                                                          mock(ClassLoaderRepository.class),
                                                          getClass().getClassLoader(),
                                                          mock(Injector.class));
    // Initialised once here, so the serialize and deserialize helpers can use the protocol
    // directly without any further lifecycle calls.
    initialiseIfNeeded(serializationProtocol);
  }


  /**
   * Writes the event to bytes and reads them back through the same protocol; callers cast the
   * result to the expected subclass, so a ClassCastException there means the concrete event type
   * was not kept.
   */
  private BatchEvent serializationRoundTrip(BatchEvent event) throws Exception {
    return deserialize(serialize(event));
  }

  private byte[] serialize(BatchEvent event) {
    return serializationProtocol.serialize(event);
  }

  private BatchEvent deserialize(byte[] bytes) {
    return serializationProtocol.deserialize(bytes);
  }

  @Test
  @Issue("W-11493901")
  public void serializeDeserialize() throws Exception {
    // Every optional part is set; the checks cover the variables both by map equality and value by
    // value, the logging variables, the location parts, and the authentication principal and
    // credentials.
    BatchEventWithSecurity event = new BatchEventWithSecurity("12345", variables, location, loggingVariables, securityContext);
    BatchEventWithSecurity actualResult = (BatchEventWithSecurity) serializationRoundTrip(event);
    assertThat(actualResult.getCorrelationId(), is(event.getCorrelationId()));
    assertThat(actualResult.getVariables(), is(variables));
    ComponentLocation actualCompLocation = actualResult.getComponentLocation();
    assertThat(actualCompLocation.getLocation(), is(location.getLocation()));
    assertThat(actualCompLocation.getParts().size(), is(location.getParts().size()));
    assertThat(actualResult.getVariables().size(), is(variables.size()));
    assertTrue(actualResult.getVariables().containsKey("user1"));
    assertThat(actualResult.getVariables().get("user1").getValue(), is("Sam"));
    assertThat(actualResult.getVariables().get("user2").getValue(), is("Doshi"));
    assertThat(actualResult.getVariables().get("user3").getValue(), is("Jason"));
    assertTrue(actualResult.getLoggingVariables().isPresent());
    Map<String, String> actualLoggingVariables = actualResult.getLoggingVariables().get();
    assertThat(actualLoggingVariables.get("abc"), is("xyz"));
    assertThat(actualLoggingVariables.get("amc"), is("yxl"));
    assertThat(actualLoggingVariables.get("thc"), is("pwr"));
    // Only the first part's path is compared; getParts must have at least one entry, or get(0)
    // throws IndexOutOfBoundsException.
    assertThat(actualCompLocation.getParts().get(0).getPartPath(), is(location.getParts().get(0).getPartPath()));
    assertThat(actualResult.getSecurityContext().get().getAuthentication().getPrincipal(),
               is(securityContext.getAuthentication().getPrincipal()));
    assertThat(actualResult.getSecurityContext().get().getAuthentication().getCredentials(),
               is(securityContext.getAuthentication().getCredentials()));
  }

  @Test
  @Issue("W-11493901")
  public void serializerWithNoSecurityContext() throws Exception {
    // A null security context goes in; after the round trip getSecurityContext must equal
    // Optional.empty, not null or a present context.
    BatchEventWithSecurity event = new BatchEventWithSecurity("12345", variables, location, loggingVariables, null);
    BatchEventWithSecurity actualResult = (BatchEventWithSecurity) serializationRoundTrip(event);
    assertThat(actualResult.getCorrelationId(), is(event.getCorrelationId()));
    assertThat(actualResult.getVariables(), is(variables));
    ComponentLocation actualCompLocation = actualResult.getComponentLocation();
    assertThat(actualCompLocation.getLocation(), is(location.getLocation()));
    assertThat(actualCompLocation.getParts().size(), is(location.getParts().size()));
    assertThat(actualResult.getVariables().size(), is(variables.size()));
    assertTrue(actualResult.getVariables().containsKey("user1"));
    assertThat(actualResult.getVariables().get("user1").getValue(), is("Sam"));
    assertThat(actualResult.getVariables().get("user2").getValue(), is("Doshi"));
    assertThat(actualResult.getVariables().get("user3").getValue(), is("Jason"));
    assertTrue(actualResult.getLoggingVariables().isPresent());
    Map<String, String> actualLoggingVariables = actualResult.getLoggingVariables().get();
    assertThat(actualLoggingVariables.get("abc"), is("xyz"));
    assertThat(actualLoggingVariables.get("amc"), is("yxl"));
    assertThat(actualLoggingVariables.get("thc"), is("pwr"));
    assertThat(actualResult.getSecurityContext(), is(Optional.empty()));
  }

  @Test
  @Issue("W-12411873")
  @Description("Verify that the old version of the BatchEvent we had saved using main code before the change to add SecurityContext, serializedBatchJobInstanceSpan and logginVariables, can be deserialized")
  public void verifyBatchEventReadFromOldSerializedObjectWithoutLoggingVariablesWithoutSecurityWithoutSpan() throws Exception {
    // This Kryo is wrapped in a protocol below, so the read goes through
    // LegacyAwareObjectSerializerWrapper instead of straight through Kryo.
    Kryo kryo = configureKryo();

    // Reference event whose correlation id, variables, logging variables and location supply the
    // expected values; its logging variables are Optional.empty.
    BatchEvent event = new BatchEvent("1234", variables, location, Optional.empty());
    // TestKryoInstanceFactory returns the configured kryo from every getInstance call, so the
    // protocol reads with exactly the registrations from configureKryo.
    KryoSerializationProtocol testSerializationProtocol = new KryoSerializationProtocol(
                                                                                        new BatchEventSerializerTestCase.TestKryoInstanceFactory(kryo),
                                                                                        KryoCompressionMode.NONE,
                                                                                        mock(ClassLoaderRepository.class),
                                                                                        getClass().getClassLoader(),
                                                                                        mock(Injector.class));
    LifecycleUtils.initialiseIfNeeded(testSerializationProtocol);

    // The mocked serializer answers getInternalProtocol with the test protocol, which is the call
    // the wrapper is exercised through below.
    ObjectSerializer objectSerializer = mock(ObjectSerializer.class);
    when(objectSerializer.getInternalProtocol()).thenReturn(testSerializationProtocol);

    LegacyAwareObjectSerializerWrapper legacyAwareObjectSerializerWrapper = new LegacyAwareObjectSerializerWrapper(objectSerializer);
    // The resource is read whole from the classpath; if it is missing, getResourceAsStream returns
    // null and the read fails before any assertion.
    Object actualResult = legacyAwareObjectSerializerWrapper.getInternalProtocol()
        .deserialize(IOUtils.toByteArray(getClass().getResourceAsStream("/BatchEventWithoutLoggingVariablesWithoutSecurityWithoutSpan.bin")));
    // Bytes without span data still come back as BatchEventWithSpan; the assertions below expect
    // an empty security context and an empty span map.
    assertThat(actualResult, instanceOf(BatchEventWithSpan.class));

    BatchEventWithSpan batchEventWithSpan = (BatchEventWithSpan) actualResult;
    assertThat(batchEventWithSpan.getCorrelationId(), is(event.getCorrelationId()));
    assertThat(batchEventWithSpan.getVariables(), is(event.getVariables()));
    assertThat(batchEventWithSpan.getLoggingVariables(), is(event.getLoggingVariables()));
    assertThat(batchEventWithSpan.getComponentLocation().getLocation(), is(event.getComponentLocation().getLocation()));
    assertThat(batchEventWithSpan.getSecurityContext(), is(Optional.empty()));
    assertThat(batchEventWithSpan.getSerializedBatchJobInstanceSpan(), is(Collections.emptyMap()));
  }

  @Test
  @Issue("W-11493901")
  @Description("Verify that the old version of the BatchEvent we had saved using main code before the change to add SecurityContext and serializedBatchJobInstanceSpan, can be read by BatchEventSerializer")
  public void verifyBatchEventReadFromOldSerializedObjectWithLoggingVariablesWithoutSecurityWithoutSpan() throws Exception {
    // The stored resource is read straight through Kryo here, so BatchEventSerializer alone has to
    // supply the absent security context and span map as empty values.
    Kryo kryo = configureKryo();

    BatchEvent event = new BatchEvent("12345", variables, location, loggingVariables);
    Input input = new Input(getClass().getResourceAsStream("/BatchEventWithLoggingVariablesWithoutSecurityWithoutSpan.bin"));
    // readClassAndObject chooses the serializer from the class recorded in the stream, so the
    // registrations made in configureKryo decide which serializer reads these bytes.
    Object actualResult = kryo.readClassAndObject(input);
    assertThat(actualResult, instanceOf(BatchEventWithSpan.class));

    BatchEventWithSpan batchEventWithSpan = (BatchEventWithSpan) actualResult;
    assertThat(batchEventWithSpan.getCorrelationId(), is(event.getCorrelationId()));
    assertThat(batchEventWithSpan.getVariables(), is(event.getVariables()));
    assertThat(batchEventWithSpan.getLoggingVariables(), is(event.getLoggingVariables()));
    assertThat(batchEventWithSpan.getComponentLocation().getLocation(), is(event.getComponentLocation().getLocation()));
    assertThat(batchEventWithSpan.getSecurityContext(), is(Optional.empty()));
    assertThat(batchEventWithSpan.getSerializedBatchJobInstanceSpan(), is(Collections.emptyMap()));
    input.close();
  }

  @Test
  @Issue("W-12394333")
  @Description("Verify that the old version of the BatchEvent we had saved using main code before the change to add SecurityContext, can be read by BatchEventSerializer")
  public void verifyBatchEventReadFromOldSerializedObjectWithLoggingVariablesWithSecurityWithoutSpan() throws Exception {
    Kryo kryo = configureKryo();

    BatchEvent event = new BatchEvent("12345", variables, location, loggingVariables);
    // The stored bytes carry a security context but no span map; the span map must still come back
    // empty.
    Input input = new Input(getClass().getResourceAsStream("/BatchEventWithLoggingVariablesWithSecurityWithoutSpan.bin"));
    Object actualResult = kryo.readClassAndObject(input);
    assertThat(actualResult, instanceOf(BatchEventWithSpan.class));

    BatchEventWithSpan batchEventWithSpan = (BatchEventWithSpan) actualResult;
    assertThat(batchEventWithSpan.getCorrelationId(), is(event.getCorrelationId()));
    assertThat(batchEventWithSpan.getVariables(), is(event.getVariables()));
    assertThat(batchEventWithSpan.getLoggingVariables(), is(event.getLoggingVariables()));
    // Checked against a literal and not the fixture, because the stored bytes hold their own
    // location, which differs from the one built in setUp.
    assertThat(batchEventWithSpan.getComponentLocation().getLocation(), is("/flow/p0"));
    // The principal and credentials are compared with the plain strings held in the stored bytes,
    // which match the credentials setUp uses.
    assertThat(batchEventWithSpan.getSecurityContext().get().getAuthentication().getPrincipal(), is("testUsername"));
    assertThat(batchEventWithSpan.getSecurityContext().get().getAuthentication().getCredentials(), is("testPassword"));
    assertThat(batchEventWithSpan.getSerializedBatchJobInstanceSpan(), is(Collections.emptyMap()));
    input.close();
  }

  @Test
  @Issue("W-12394333")
  public void verifyBatchEventWithSpanSerializationAndDeserialization() throws Exception {
    BatchEventWithSpan expectedBatchEventWithSpan = new BatchEventWithSpan("12345", variables, location, loggingVariables, securityContext);
    // Local map that shadows the field of the same name; its three entries are what the round trip
    // must reproduce.
    Map<String, String> serializedBatchJobInstanceSpan = new HashMap<>();
    serializedBatchJobInstanceSpan.put("spanName", "span1");
    serializedBatchJobInstanceSpan.put("spanName2", "span2");
    serializedBatchJobInstanceSpan.put("spanName3", "span3");
    // The constructor takes no span map, so the setter is the only path by which the span map
    // reaches serialization in this test.
    expectedBatchEventWithSpan.setSerializedBatchJobInstanceSpan(serializedBatchJobInstanceSpan);
    Object actualResult = serializationRoundTrip(expectedBatchEventWithSpan);
    assertThat(actualResult, is(instanceOf(BatchEventWithSpan.class)));

    BatchEventWithSpan actualBatchEventWithSpan = (BatchEventWithSpan) actualResult;
    assertThat(actualBatchEventWithSpan.getCorrelationId(), is(expectedBatchEventWithSpan.getCorrelationId()));
    assertThat(actualBatchEventWithSpan.getVariables(), is(expectedBatchEventWithSpan.getVariables()));
    assertThat(actualBatchEventWithSpan.getLoggingVariables(), is(expectedBatchEventWithSpan.getLoggingVariables()));
    assertThat(actualBatchEventWithSpan.getComponentLocation().getLocation(), is(expectedBatchEventWithSpan.getComponentLocation().getLocation()));
    assertThat(actualBatchEventWithSpan.getSecurityContext().get().getAuthentication().getPrincipal(), is(securityContext.getAuthentication().getPrincipal()));
    assertThat(actualBatchEventWithSpan.getSecurityContext().get().getAuthentication().getCredentials(), is(securityContext.getAuthentication().getCredentials()));
    // Compared with Map equality, so the iteration order of the HashMap has no effect on the
    // result.
    assertThat(actualBatchEventWithSpan.getSerializedBatchJobInstanceSpan(), is(serializedBatchJobInstanceSpan));
  }

  @Test
  @Issue("W-11493901")
  public void verifySerializeDeserializeWithBatchEventSerializer() throws Exception {
    Kryo kryo = configureKryo();
    BatchEventWithSecurity event = new BatchEventWithSecurity("12345", variables, location, loggingVariables, securityContext);
    // Writes with Kryo directly and skips the protocol; the input is then built from
    // Output.toBytes, the bytes held in the output's buffer.
    Output output = new Output(new ByteArrayOutputStream());
    kryo.writeClassAndObject(output, event);
    Input input = new Input(new ByteArrayInputStream(output.toBytes()));
    // The cast checks that the serializer registered for BatchEventWithSecurity gives back that
    // same class.
    BatchEventWithSecurity actualResult = (BatchEventWithSecurity) kryo.readClassAndObject(input);
    assertThat(actualResult.getSecurityContext().get().getAuthentication().getPrincipal(),
               is(securityContext.getAuthentication().getPrincipal()));
    assertThat(actualResult.getCorrelationId(), is(event.getCorrelationId()));
    assertThat(actualResult.getVariables(), is(event.getVariables()));
    assertThat(actualResult.getComponentLocation().getLocation(), is(event.getComponentLocation().getLocation()));
    assertThat(actualResult.getLoggingVariables(), is(event.getLoggingVariables()));
    output.close();
    input.close();
  }

  /**
   * DefaultInstantiatorStrategy tries a no-arg constructor first and falls back to Objenesis, so
   * classes without one can still be created; classes load from the test class loader.
   */
  private Kryo configureKryo() throws InitialisationException {
    MapSerializer mapSerializer = new MapSerializer();
    Kryo kryo = new Kryo();
    kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
    kryo.setClassLoader(getClass().getClassLoader());
    // One MapSerializer instance serves both the HashMap and the LinkedHashMap registrations.
    kryo.register(HashMap.class, mapSerializer);
    TypedValueKryoSerializer serializer = new TypedValueKryoSerializer();
    // initialiseIfNeeded runs the serializer's initialisation before Kryo can call it during reads
    // or writes.
    initialiseIfNeeded(serializer);
    kryo.register(TypedValue.class, serializer);
    kryo.register(LinkedHashMap.class, mapSerializer);
    // Each event class gets its own BatchEventSerializer built with this Kryo; registering all
    // three lets writes and reads of any event subclass use it.
    kryo.register(BatchEvent.class, new BatchEventSerializer(kryo));
    kryo.register(BatchEventWithSecurity.class, new BatchEventSerializer(kryo));
    kryo.register(BatchEventWithSpan.class, new BatchEventSerializer(kryo));
    return kryo;
  }

  // Always hands out the given, already configured Kryo instance
  private class TestKryoInstanceFactory extends AbstractKryoInstanceFactory {

    /**
     * The same instance serves every getInstance call, so all protocol operations share these
     * registrations.
     */
    private final Kryo kryo;

    public TestKryoInstanceFactory(Kryo kryo) {
      this.kryo = kryo;
    }

    /**
     * Returns a plain DefaultClassResolver whatever repository is passed in.
     */
    @Override
    protected ClassResolver getClassResolver(Optional<ClassLoaderRepository> classLoaderRepository) {
      return new DefaultClassResolver();
    }

    @Override
    public Kryo getInstance(ClassLoader executionClassLoader, Optional<ClassLoaderRepository> classLoaderRepository,
                            Injector injector) {
      return kryo;
    }
  }

}
