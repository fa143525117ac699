package com.garletia.mule.runtime.core.internal.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.mule.runtime.core.internal.config.scheduler.SchedulerPoolsArtifactConfig;
import com.garletia.mule.runtime.core.internal.config.scheduler.SchedulerPoolsArtifactConfigFactory.CpuIntensivePoolConfig;
import com.garletia.mule.runtime.core.internal.config.scheduler.SchedulerPoolsArtifactConfigFactory.CpuLightPoolConfig;
import com.garletia.mule.runtime.core.internal.config.scheduler.SchedulerPoolsArtifactConfigFactory.IoPoolConfig;
import com.garletia.mule.runtime.example.host.MiniHost;
import com.garletia.mule.runtime.internal.dsl.CoreEeComponentBuildingDefinitionProvider;
import com.garletia.mule.runtime.internal.dsl.SchedulerPoolsArtifactConfigObjectFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.scheduler.SchedulerPoolStrategy;
import org.mule.runtime.core.api.config.ConfigurationException;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.internal.event.DefaultEventContext;

/**
 * Tests for the EE transform, dynamic-evaluate and scheduler-pool components, run on a MiniHost.
 */
class EeComponentsTestCase {

  private MiniHost host;

  @BeforeEach
  void setUp() {
    host = new MiniHost("ee-test");
  }

  private static CoreEvent event(Object payload) {
    // Each call creates a new DefaultEventContext, so events built by separate calls never share a
    // context.
    return CoreEvent.builder(new DefaultEventContext("ee-test")).message(Message.of(payload)).build();
  }

  @Test
  void eeDefinitionsAreRefusedWithoutALicense() {
    // Without a license the constructor throws, so no EE definitions can be obtained.
    assertThrows(MuleRuntimeException.class, CoreEeComponentBuildingDefinitionProvider::new);
  }

  /**
   * The generic return keeps the concrete target type, so callers can still call methods such as
   * setVariableName.
   */
  private static <T extends BaseTransformationTarget> T target(T target, String script) {
    target.setScript(script);
    return target;
  }

  @Test
  void transformSetsPayloadAttributesAndVariablesFromTheIncomingEvent() throws Exception {
    MessageTransformation message = new MessageTransformation();
    message.setPayloadTransformation(target(new SetPayloadTransformationTarget(), "'Hello ' ++ payload"));
    message.setAttributesTransformation(target(new SetAttributesTransformationTarget(), "vars.headers"));
    SetVariableTransformationTarget variable = target(new SetVariableTransformationTarget(), "payload");
    variable.setVariableName("original");
    // Injection comes before the setters and initialise(), and process() is only called after
    // initialise().
    TransformMessageProcessor transform = host.inject(new TransformMessageProcessor());
    transform.setMessageTransformation(message);
    transform.setVariables(List.of(variable));
    transform.initialise();

    Map<String, String> headers = new HashMap<>(Map.of("h", "v"));
    CoreEvent in = CoreEvent.builder(event("ann")).addVariable("headers", headers).build();
    // All three scripts see the incoming event. So "original" holds "ann", not the new payload
    // "Hello ann".
    CoreEvent out = transform.process(in);
    assertEquals("Hello ann", out.getMessage().getPayload().getValue());
    assertEquals(headers, out.getMessage().getAttributes().getValue());
    assertEquals("ann", out.getVariables().get("original").getValue());
    // The transform keeps the event context.
    assertEquals(in.getContext(), out.getContext());
  }

  @Test
  void scriptComesFromAResourceButNotFromBoth() throws Exception {
    SetPayloadTransformationTarget fromResource = new SetPayloadTransformationTarget();
    fromResource.setResource("transform/greeting.dwl");
    MessageTransformation message = new MessageTransformation();
    message.setPayloadTransformation(fromResource);
    TransformMessageProcessor transform = host.inject(new TransformMessageProcessor());
    transform.setMessageTransformation(message);
    transform.initialise();
    // greeting.dwl prefixes the payload, so "x" becomes "from resource: x".
    assertEquals("from resource: x", transform.process(event("x")).getMessage().getPayload().getValue());

    // Re-initialising the same processor re-checks the target. A script together with a resource
    // fails, and so does a target with neither.
    SetPayloadTransformationTarget both = target(new SetPayloadTransformationTarget(), "payload");
    both.setResource("transform/greeting.dwl");
    message.setPayloadTransformation(both);
    assertThrows(InitialisationException.class, transform::initialise);

    message.setPayloadTransformation(new SetPayloadTransformationTarget());
    assertThrows(InitialisationException.class, transform::initialise);
  }

  @Test
  void dynamicEvaluateRunsTheScriptAnExpressionGives() throws Exception {
    // The script is not fixed. It is the value of vars.script at process time, evaluated with
    // vars.params as its bindings.
    DynamicEvaluateProcessor evaluate = host.inject(new DynamicEvaluateProcessor("#[vars.script]"));
    evaluate.setParameters(new DynamicEvaluateProcessorParameters("#[vars.params]"));
    CoreEvent in = CoreEvent.builder(event("p"))
        .addVariable("script", "greeting ++ ', ' ++ payload")
        .addVariable("params", new HashMap<>(Map.of("greeting", "Hi")))
        .build();
    assertEquals("Hi, p", evaluate.process(in).getMessage().getPayload().getValue());

    // Once a target is set, the payload stays as it was and the result goes into that variable.
    evaluate.setTarget("result");
    CoreEvent targeted = evaluate.process(in);
    assertEquals("p", targeted.getMessage().getPayload().getValue());
    assertEquals("Hi, p", targeted.getVariables().get("result").getValue());

    // A non-string script value, here 3, is rejected with IllegalArgumentException.
    CoreEvent noScript = CoreEvent.builder(in).addVariable("script", 3).build();
    assertThrows(IllegalArgumentException.class, () -> evaluate.process(noScript));
  }

  private SchedulerPoolsArtifactConfigObjectFactory pools(SchedulerPoolStrategy strategy) throws Exception {
    SchedulerPoolsArtifactConfigObjectFactory factory = host.inject(new SchedulerPoolsArtifactConfigObjectFactory());
    factory.setPoolStrategy(strategy);
    factory.setGracefulShutdownTimeout(15000);
    return factory;
  }

  @Test
  void uberPoolAloneOrAllThreeDedicatedPools() throws Exception {
    IoPoolConfig uber = new IoPoolConfig();
    uber.setCorePoolSize(2);
    uber.setMaxPoolSize(8);
    SchedulerPoolsArtifactConfigObjectFactory uberFactory = pools(SchedulerPoolStrategy.UBER);
    uberFactory.setUberPoolConfig(uber);
    SchedulerPoolsArtifactConfig config = uberFactory.doGetObject().getConfig().get();
    assertEquals(SchedulerPoolStrategy.UBER, config.getSchedulerPoolStrategy());
    assertEquals(8, config.getUberMaxPoolSize().get());
    // The thread name prefix comes from the host's artifact name.
    assertEquals("ee-test", config.getThreadNamePrefix().get());
    assertEquals(15000, config.getGracefulShutdownTimeout());
    // Under UBER the io core size stays empty, even though the uber config is an IoPoolConfig with
    // core size 2.
    assertTrue(config.getIoCorePoolSize().isEmpty());

    // This mutates the factory already used, so the next doGetObject sees both uber and cpu-light
    // configs.
    uberFactory.setCpuLightPoolConfig(new CpuLightPoolConfig());
    assertThrows(ConfigurationException.class, uberFactory::doGetObject);

    SchedulerPoolsArtifactConfigObjectFactory dedicated = pools(SchedulerPoolStrategy.DEDICATED);
    dedicated.setCpuLightPoolConfig(new CpuLightPoolConfig());
    dedicated.setIoPoolConfig(new IoPoolConfig());
    assertThrows(ConfigurationException.class, dedicated::doGetObject);
    CpuIntensivePoolConfig cpuIntensive = new CpuIntensivePoolConfig();
    cpuIntensive.setPoolSize(4);
    dedicated.setCpuIntensivePoolConfig(cpuIntensive);
    assertEquals(4, dedicated.doGetObject().getConfig().get().getCpuIntensivePoolSize().get());
    dedicated.setUberPoolConfig(uber);
    assertThrows(ConfigurationException.class, dedicated::doGetObject);
  }
}
