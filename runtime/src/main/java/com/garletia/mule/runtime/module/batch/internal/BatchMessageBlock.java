/*
 * Wraps the configured processors into one traced chain, used as the batch job's on-complete
 * block: initialise builds the chain and process passes each event through it.
 */
package com.garletia.mule.runtime.module.batch.internal;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.core.api.processor.AbstractMessageProcessorOwner;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.privileged.processor.MessageProcessors;
import org.mule.runtime.core.privileged.processor.chain.MessageProcessorChain;
import org.mule.runtime.tracer.api.component.ComponentTracerFactory;

public class BatchMessageBlock extends AbstractMessageProcessorOwner implements Processor {

  public static final String BATCH_ON_COMPLETE_SPAN_NAME = "batch-on-complete";

  /**
   * Empty by default, so a block configured with no processors still builds a chain.
   */
  private List<Processor> messageProcessors = Collections.emptyList();
  private MessageProcessorChain messageProcessorChain;

  @Inject
  private ComponentTracerFactory componentTracerFactory;

  @Override
  public CoreEvent process(CoreEvent event) throws MuleException {
    // initialise must run first; until then the chain is null.
    return messageProcessorChain.process(event);
  }

  @Override
  public void initialise() throws InitialisationException {
    // The chain is built from a copy of the list, so changes made to that list after initialise do
    // not reach it, and its spans are named batch-on-complete.
    messageProcessorChain = MessageProcessors.newChain(MessageProcessors.getProcessingStrategy(locator, this),
                                                       new ArrayList<>(messageProcessors),
                                                       getLocation().getLocation(),
                                                       componentTracerFactory.fromComponent(this, BATCH_ON_COMPLETE_SPAN_NAME, ""));
    LifecycleUtils.initialiseIfNeeded(messageProcessorChain, muleContext);
  }

  @Override
  protected List<Processor> getOwnedMessageProcessors() {
    // Reports the built chain, not the raw processor list, as the single owned processor that the
    // base class handles.
    return Collections.singletonList(messageProcessorChain);
  }

  protected List<Processor> getMessageProcessors() {
    return messageProcessors;
  }

  public void setMessageProcessors(List<Processor> messageProcessors) {
    this.messageProcessors = messageProcessors;
  }
}
