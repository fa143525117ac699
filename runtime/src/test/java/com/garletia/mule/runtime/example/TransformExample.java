package com.garletia.mule.runtime.example;

import com.garletia.mule.runtime.core.internal.processor.DynamicEvaluateProcessor;
import com.garletia.mule.runtime.core.internal.processor.MessageTransformation;
import com.garletia.mule.runtime.core.internal.processor.SetPayloadTransformationTarget;
import com.garletia.mule.runtime.core.internal.processor.SetVariableTransformationTarget;
import com.garletia.mule.runtime.core.internal.processor.TransformMessageProcessor;
import com.garletia.mule.runtime.example.host.MiniHost;
import com.garletia.mule.runtime.internal.dsl.CoreEeComponentBuildingDefinitionProvider;

import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.internal.event.DefaultEventContext;

/**
 * Runs an {@code ee:transform} on a payload: first asks for the ee: definitions (refused without a license), then builds
 * the transform as its definition describes (set-payload with the script, a set-variable per NAME=SCRIPT) and an
 * {@code ee:dynamic-evaluate} of {@code #[vars.script]} when a variable named "script" is set.
 * Usage: TransformExample PAYLOAD PAYLOAD_SCRIPT [NAME=SCRIPT ...]
 */
public class TransformExample {

  public static void main(String[] args) throws Exception {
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
    for (int i = 2; i < args.length; i++) {
      String[] pair = args[i].split("=", 2);
      SetVariableTransformationTarget setVariable = new SetVariableTransformationTarget();
      setVariable.setVariableName(pair[0]);
      setVariable.setScript(pair[1]);
      variables.add(setVariable);
    }
    TransformMessageProcessor transform = host.inject(new TransformMessageProcessor());
    transform.setMessageTransformation(message);
    transform.setVariables(variables);
    transform.initialise();

    CoreEvent in = CoreEvent.builder(new DefaultEventContext("transform-example")).message(Message.of(args[0])).build();
    CoreEvent out = transform.process(in);
    System.out.println("payload: " + out.getMessage().getPayload().getValue());
    out.getVariables().forEach((k, v) -> System.out.println("var " + k + ": " + v.getValue()));
    if (out.getVariables().containsKey("script")) {
      DynamicEvaluateProcessor dynamicEvaluate = host.inject(new DynamicEvaluateProcessor("#[vars.script]"));
      System.out.println("dynamic-evaluate of vars.script: " + dynamicEvaluate.process(out).getMessage().getPayload().getValue());
    }
  }
}
