/*
 * Checks that DefaultBatchJobInstance survives Kryo serialization in two ways: by reading a stored
 * binary resource that holds an older batch event without security data, and by a full
 * serialize/deserialize round trip through KryoSerializationProtocol. setUp builds the Mule
 * context and publishes it in DefaultMuleContext.currentMuleContext, doSetUp creates and
 * initialises the protocol, and tearDown clears the published context. A hand-built CoreEvent with
 * a fixed correlation id, variables and security context feeds the round-trip test. Both tests
 * compare results against expectedVariables and the location "/flow/p0".
 */
package com.garletia.mule.test.batch;

import static java.util.Collections.singletonMap;
import static java.util.Optional.empty;
import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.mock;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.serializers.MapSerializer;
import com.garletia.mule.runtime.module.batch.BatchEvent;
import com.garletia.mule.runtime.module.batch.BatchEventWithSecurity;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchJobInstance;
import com.garletia.mule.runtime.module.batch.internal.kryo.BatchEventSerializer;
import com.garletia.mule.runtime.module.serialization.kryo.internal.ExternalKryoInstanceFactory;
import com.garletia.mule.runtime.module.serialization.kryo.internal.TypedValueKryoSerializer;
import com.garletia.mule.runtime.module.serialization.kryo.internal.compression.KryoCompressionMode;
import com.garletia.mule.runtime.module.serialization.kryo.internal.protocol.KryoSerializationProtocol;

import io.qameta.allure.Description;
import io.qameta.allure.Issue;
import io.qameta.allure.Issues;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.message.ItemSequenceInfo;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.SecurityContext;
import org.mule.runtime.core.api.construct.FlowConstruct;
import org.mule.runtime.core.api.context.notification.FlowCallStack;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.core.api.message.GroupCorrelation;
import org.mule.runtime.core.internal.context.DefaultMuleContext;
import org.mule.runtime.core.internal.context.notification.DefaultFlowCallStack;
import org.mule.runtime.core.internal.event.DefaultEventContext;
import org.mule.runtime.core.internal.security.DefaultSecurityContext;
import org.mule.runtime.dsl.api.component.config.DefaultComponentLocation;
import org.mule.runtime.module.artifact.api.classloader.ClassLoaderRepository;
import org.mule.tck.junit4.AbstractMuleContextTestCase;
import org.objenesis.strategy.StdInstantiatorStrategy;

public class BatchJobInstaceAdapaterSerializerTestCase extends AbstractMuleContextTestCase
{

    /**
     * Created and initialised in doSetUp, then used only through the serialize and deserealize
     * helpers.
     */
    private KryoSerializationProtocol serializationProtocol;
    /**
     * Must hold the same entries as coreEvent.getVariables, "abc" mapped to "value", because both
     * tests compare the decoded variables with this map by equality.
     */
    private Map<String, TypedValue<?>> expectedVariables;
    private ComponentLocation location;
    private Optional<Map<String, String>> loggingVariables;

    /**
     * The principal "test123" is what the round-trip test reads back from the deserialized event
     * to prove the security context was carried through.
     */
    private SecurityContext securityContext = new DefaultSecurityContext(new Authentication()
    {

        @Override
        public Object getCredentials()
        {
            return "test";
        }

        @Override
        public Object getPrincipal()
        {
            return "test123";
        }

        public Map<String, Object> getProperties()
        {
            return null;
        }

        public Authentication setProperties(Map<String, Object> props)
        {
            return null;
        }
    });

    /**
     * A stub event whose getters build fresh objects on every call. Assertions therefore compare
     * contents, not identity. getMessage returns null, so the serialized event carries no message.
     */
    CoreEvent coreEvent = new CoreEvent()
    {

        @Override
        public SecurityContext getSecurityContext()
        {
            return securityContext;
        }

        public Optional<GroupCorrelation> getGroupCorrelation()
        {
            return Optional.of(GroupCorrelation.of(12, 12));
        }

        public FlowCallStack getFlowCallStack()
        {
            return new DefaultFlowCallStack();
        }

        @Override
        public Map<String, TypedValue<?>> getVariables()
        {
            Map<String, TypedValue<?>> variables = new HashMap<>();
            variables.put("abc", TypedValue.of("value"));
            return variables;
        }

        public Map<String, TypedValue<?>> getParameters()
        {
            Map<String, TypedValue<?>> parameters = new HashMap<>();
            parameters.put("param1", TypedValue.of("param1value"));
            return parameters;
        }

        @Override
        public Message getMessage()
        {
            return null;
        }

        public Optional<Authentication> getAuthentication()
        {
            return Optional.empty();
        }

        public Optional<org.mule.runtime.api.message.Error> getError()
        {
            return Optional.empty();
        }

        @Override
        public String getCorrelationId()
        {
            return "correlationId";
        }

        public Optional<ItemSequenceInfo> getItemSequenceInfo()
        {
            return Optional.of(ItemSequenceInfo.of(10));
        }

        @Override
        public EventContext getContext()
        {
            // Each call mocks a new flow and creates a new event context at "/flow/p0" with the
            // correlation id "root correlation id". That location is the one the tests expect
            // after decoding.
            FlowConstruct flow = mock(FlowConstruct.class);
            DefaultEventContext parentContext = new DefaultEventContext(flow, DefaultComponentLocation.from("/flow/p0"), "root correlation id", empty());
            return parentContext;
        }

        public BindingContext asBindingContext()
        {
            return null;
        }
    };

    @Before
    public void setUp() throws Exception
    {
        // The Mule context must exist before it can be published for the serializers, which look
        // it up during deserialization.
        super.setUpMuleContext();
        DefaultMuleContext.currentMuleContext.set(muleContext);

        expectedVariables = new HashMap<>();
        expectedVariables.put("abc", TypedValue.of("value"));

        location = DefaultComponentLocation.from("/flow/p0");
    }

    /**
     * Registers a ClassLoaderRepository stub under "_muleClassLoaderRepository" at startup, so the
     * context can be built.
     */
    protected Map<String, Object> getStartUpRegistryObjects()
    {
        return singletonMap("_muleClassLoaderRepository", new ClassLoaderRepository()
        {
            public Optional<String> getId(ClassLoader classLoader)
            {
                return null;
            }

            public Optional<ClassLoader> find(String s)
            {
                return null;
            }
        });
    }

    /**
     * Resets the published context so later tests do not see this test's context.
     */
    @After
    public void tearDown()
    {
        DefaultMuleContext.currentMuleContext.set(null);
    }

    @Override
    protected void doSetUp() throws Exception
    {
        super.doSetUp();
        // With compression NONE, the bytes are plain Kryo output.
        serializationProtocol = new KryoSerializationProtocol(new ExternalKryoInstanceFactory(), KryoCompressionMode.NONE);
        serializationProtocol.setMuleContext(muleContext);
        // The protocol is initialised before any test calls serialize or deserialize.
        LifecycleUtils.initialiseIfNeeded(serializationProtocol, true, muleContext);
    }

    private DefaultBatchJobInstance serializationRoundTrip(DefaultBatchJobInstance defaultBatchJobInstance) throws Exception
    {
        // The result is a new instance rebuilt from bytes, so the assertions check what the
        // protocol preserved, not the original object.
        return deserealize(serialize(defaultBatchJobInstance));
    }

    private byte[] serialize(DefaultBatchJobInstance defaultBatchJobInstance)
    {
        return serializationProtocol.serialize(defaultBatchJobInstance);
    }

    private DefaultBatchJobInstance deserealize(byte[] bytes)
    {
        // The cast throws ClassCastException if the bytes decode to any other type.
        return (DefaultBatchJobInstance) serializationProtocol.deserialize(bytes);
    }


    @Test
    @Issues({
            @Issue("W-11493901"),
            @Issue("Test serialization of BatchJobInstaceAdapater that uses a BatchEvent before adding SecurityContext")
    })
    public void verifyBatchJobInstaceAdapaterWithOldBatchEvent() throws Exception
    {

        // Builds a standalone Kryo that mirrors the registrations needed to read the stored older
        // format, without going through the protocol.
        MapSerializer mapSerializer = new MapSerializer();
        Kryo kryo = new Kryo();
        // The default strategy uses a no-arg constructor when one exists. Otherwise it falls back
        // to Objenesis, so classes without one can still be instantiated.
        kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        // Classes named in the stored bytes are resolved through the Mule execution class loader.
        kryo.setClassLoader(muleContext.getExecutionClassLoader());

        // Kryo assigns registration ids in call order, so reordering these registrations can
        // change which class an id read from the stored file maps to.
        kryo.register(HashMap.class, mapSerializer);

        TypedValueKryoSerializer serializer = new TypedValueKryoSerializer();
        // The TypedValue serializer is initialised against the Mule context before Kryo is given
        // it.
        LifecycleUtils.initialiseIfNeeded(serializer, muleContext);
        kryo.register(TypedValue.class, serializer);
        kryo.register(LinkedHashMap.class, mapSerializer);

        // Both event classes share BatchEventSerializer, so data written as the older BatchEvent
        // and as BatchEventWithSecurity is read by the same code.
        kryo.register(BatchEvent.class, new BatchEventSerializer(kryo));
        kryo.register(BatchEventWithSecurity.class, new BatchEventSerializer(kryo));

        // getResourceAsStream returns null if the resource is missing from the test classpath, so
        // the read below then fails.
        Input input = new Input(this.getClass().getResourceAsStream("/BatchJobInstanceOld.bin"));
        // readClassAndObject first reads the class id, then the object, so the stored file must
        // begin with a registered class.
        DefaultBatchJobInstance actualResult = (DefaultBatchJobInstance) kryo.readClassAndObject(input);

        assertThat(actualResult.getId(), is("batch"));
        assertThat(actualResult.getOwnerJobName(), is("megaBatch"));
        assertThat(actualResult.getBatchEvent().getCorrelationId(), is("correlationId"));
        assertThat(actualResult.getBatchEvent().getVariables(), is(expectedVariables));
        assertThat(actualResult.getBatchEvent().getComponentLocation().getLocation(), is("/flow/p0"));

        // The input is closed only when every assertion passes.
        input.close();
    }

    @Test
    @Issue("W-11493901")
    @Description("verify seralization and deserialization of DefaultBatchJobInstance")
    public void defaultBatchJobInstanceSerializationRoundTrip() throws Exception
    {

        // Wraps the stub event under id "batch" and owner job "megaBatch", the values asserted
        // after the round trip.
        DefaultBatchJobInstance defaultBatchJobInstance = new DefaultBatchJobInstance("batch", "megaBatch", coreEvent);
        DefaultBatchJobInstance actualResult = serializationRoundTrip(defaultBatchJobInstance);

        // getSecurityContext returns an Optional, and get throws if it is empty, so a lost
        // security context fails the test here.
        assertThat(actualResult.getBatchEvent().getSecurityContext().get().getAuthentication().getPrincipal(), is(securityContext.getAuthentication().getPrincipal()));
        assertThat(actualResult.getId(), is("batch"));
        assertThat(actualResult.getOwnerJobName(), is("megaBatch"));
        assertThat(actualResult.getBatchEvent().getCorrelationId(), is("correlationId"));
        assertThat(actualResult.getBatchEvent().getVariables(), is(expectedVariables));
        assertThat(actualResult.getBatchEvent().getComponentLocation().getLocation(), is("/flow/p0"));
    }
}
