package com.garletia.mule.runtime.example;

import com.garletia.mule.runtime.core.internal.config.scheduler.SchedulerPoolsArtifactConfig;
import com.garletia.mule.runtime.core.internal.config.scheduler.SchedulerPoolsArtifactConfigFactory.CpuIntensivePoolConfig;
import com.garletia.mule.runtime.core.internal.config.scheduler.SchedulerPoolsArtifactConfigFactory.CpuLightPoolConfig;
import com.garletia.mule.runtime.core.internal.config.scheduler.SchedulerPoolsArtifactConfigFactory.IoPoolConfig;
import com.garletia.mule.runtime.core.internal.processor.DynamicEvaluateProcessor;
import com.garletia.mule.runtime.core.internal.processor.MessageTransformation;
import com.garletia.mule.runtime.core.internal.processor.SetAttributesTransformationTarget;
import com.garletia.mule.runtime.core.internal.processor.SetPayloadTransformationTarget;
import com.garletia.mule.runtime.core.internal.processor.SetVariableTransformationTarget;
import com.garletia.mule.runtime.core.internal.processor.TransformMessageProcessor;
import com.garletia.mule.runtime.example.host.MiniHost;
import com.garletia.mule.runtime.internal.dsl.CoreEeComponentBuildingDefinitionProvider;
import com.garletia.mule.runtime.internal.dsl.SchedulerPoolsArtifactConfigObjectFactory;

import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.scheduler.SchedulerPoolStrategy;
import org.mule.runtime.core.api.config.ConfigurationException;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.internal.event.DefaultEventContext;

/**
 * Runs an {@code ee:transform} on a payload: first asks for the ee: definitions (refused without a license), then builds
 * the transform as its definition describes (set-payload with the script, set-attributes with the script after
 * -attributes, a set-variable per NAME=SCRIPT) and an {@code ee:dynamic-evaluate} of {@code #[vars.script]} when a
 * variable named "script" is set. After -pools, an {@code ee:scheduler-pools} configuration: its poolStrategy, then
 * uber=CORE,MAX, cpu-light=SIZE, io=CORE,MAX or cpu-intensive=SIZE pools.
 * Usage: TransformExample PAYLOAD PAYLOAD_SCRIPT [NAME=SCRIPT ...] [-attributes SCRIPT] [-pools STRATEGY [POOL=SIZES ...]]
 */
public class TransformExample {

  public static void main(String[] args) throws Exception {
    // A refusal is only printed; the transform below still runs.
    try {
      new CoreEeComponentBuildingDefinitionProvider();
      System.out.println("ee: definitions available");
    } catch (RuntimeException e) {
      System.out.println("ee: definitions refused: " + e.getMessage());
    }

    MiniHost host = new MiniHost("transform-example");
    SetPayloadTransformationTarget setPayload = new SetPayloadTransformationTarget();
    setPayload.setScript(args[1]);
    MessageTransformation message = new MessageTransformation();
    message.setPayloadTransformation(setPayload);
    List<SetVariableTransformationTarget> variables = new ArrayList<>();
    // Marks where the transform arguments end. It stays args.length until "-pools" is seen, then
    // becomes the index of the strategy that follows, which also ends the loop. With "P S a=1
    // -pools FIXED uber=2,4", pools is 4 and args[4] is FIXED.
    int pools = args.length;
    for (int i = 2; i < pools; i++) {
      if (args[i].equals("-pools")) {
        pools = i + 1;
      } else if (args[i].equals("-attributes")) {
        SetAttributesTransformationTarget setAttributes = new SetAttributesTransformationTarget();
        // The argument after -attributes is the script; if -attributes comes last, this index is
        // past the end and throws.
        setAttributes.setScript(args[++i]);
        message.setAttributesTransformation(setAttributes);
      } else {
        // The limit of 2 keeps any later '=' inside the script, so "x=a=b" names x with script
        // "a=b". An argument with no '=' has no pair[1] and throws.
        String[] pair = args[i].split("=", 2);
        SetVariableTransformationTarget setVariable = new SetVariableTransformationTarget();
        setVariable.setVariableName(pair[0]);
        setVariable.setScript(pair[1]);
        variables.add(setVariable);
      }
    }
    // Injected before initialise so that initialise already sees the host's services.
    TransformMessageProcessor transform = host.inject(new TransformMessageProcessor());
    transform.setMessageTransformation(message);
    transform.setVariables(variables);
    transform.initialise();

    CoreEvent in = CoreEvent.builder(new DefaultEventContext("transform-example")).message(Message.of(args[0])).build();
    CoreEvent out = transform.process(in);
    System.out.println("payload: " + out.getMessage().getPayload().getValue());
    System.out.println("attributes: " + out.getMessage().getAttributes().getValue());
    out.getVariables().forEach((k, v) -> System.out.println("var " + k + ": " + v.getValue()));
    // Only a variable named exactly "script" triggers the dynamic evaluation of its value.
    if (out.getVariables().containsKey("script")) {
      DynamicEvaluateProcessor dynamicEvaluate = host.inject(new DynamicEvaluateProcessor("#[vars.script]"));
      System.out.println("dynamic-evaluate of vars.script: " + dynamicEvaluate.process(out).getMessage().getPayload().getValue());
    }
    // If "-pools" is the last argument, pools equals args.length, so no scheduler pools are
    // configured.
    if (pools < args.length) {
      schedulerPools(host, args, pools);
    }
  }

  /**
   * Builds an ee:scheduler-pools config from args[from] (the strategy) and the POOL=SIZES
   * arguments after it, then prints what the factory accepted.
   */
  private static void schedulerPools(MiniHost host, String[] args, int from) throws Exception {
    SchedulerPoolsArtifactConfigObjectFactory factory = host.inject(new SchedulerPoolsArtifactConfigObjectFactory());
    // valueOf throws IllegalArgumentException on a name that is not a SchedulerPoolStrategy
    // constant.
    factory.setPoolStrategy(SchedulerPoolStrategy.valueOf(args[from]));
    for (int i = from + 1; i < args.length; i++) {
      String[] pool = args[i].split("=", 2);
      // "2,4" gives core 2 and max 4. A single number such as "3" is both core and max. The
      // single-size pools take only the first number.
      String[] sizes = pool[1].split(",");
      // All three configs are built for every argument; the switch keeps just the one that matches
      // the pool name.
      IoPoolConfig elastic = new IoPoolConfig();
      elastic.setCorePoolSize(Integer.valueOf(sizes[0]));
      // Repeating a pool name sets it again, so the last argument for that name wins.
      elastic.setMaxPoolSize(Integer.valueOf(sizes[sizes.length - 1]));
      CpuLightPoolConfig light = new CpuLightPoolConfig();
      light.setPoolSize(Integer.valueOf(sizes[0]));
      CpuIntensivePoolConfig intensive = new CpuIntensivePoolConfig();
      intensive.setPoolSize(Integer.valueOf(sizes[0]));
      switch (pool[0]) {
        case "uber" -> factory.setUberPoolConfig(elastic);
        case "io" -> factory.setIoPoolConfig(elastic);
        case "cpu-light" -> factory.setCpuLightPoolConfig(light);
        case "cpu-intensive" -> factory.setCpuIntensivePoolConfig(intensive);
        // An unknown pool name stops the example before any config is built.
        default -> throw new IllegalArgumentException("No pool named " + pool[0]);
      }
    }
    try {
      // The Optional is read with get(), so an empty config throws NoSuchElementException, not
      // ConfigurationException.
      SchedulerPoolsArtifactConfig config = factory.doGetObject().getConfig().get();
      System.out.println("scheduler pools: " + config.getSchedulerPoolStrategy() + ", threads named after "
          + config.getThreadNamePrefix().get());
      // Uber and io print core..max only when a max is present; their core size is then also read
      // with get().
      config.getUberMaxPoolSize().ifPresent(max -> System.out.println("  uber: " + config.getUberCorePoolSize().get() + ".." + max));
      config.getCpuLightPoolSize().ifPresent(size -> System.out.println("  cpu-light: " + size));
      config.getIoMaxPoolSize().ifPresent(max -> System.out.println("  io: " + config.getIoCorePoolSize().get() + ".." + max));
      config.getCpuIntensivePoolSize().ifPresent(size -> System.out.println("  cpu-intensive: " + size));
    } catch (ConfigurationException e) {
      System.out.println("scheduler pools refused: " + e.getMessage());
    }
  }
}
