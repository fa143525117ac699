/*
 * Applies a scheduler action to the scheduler sources of one application, either across all its
 * flows or only in the requested flow. The application's component locator is looked up by name
 * and every mule:scheduler component is found. These are optionally filtered by flow, narrowed to
 * SchedulerMessageSource instances and handed to the action, whose result becomes the response.
 * Any exception becomes an ErrorResponse carrying its message.
 */
package com.garletia.mule.debugger.commands;

import com.garletia.mule.debugger.commons.SchedulerAction;
import com.garletia.mule.debugger.response.ErrorResponse;
import com.garletia.mule.debugger.response.IDebuggerServerEvent;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.source.SchedulerMessageSource;

public class SchedulerCommand extends AbstractCommand {

  private String flow;
  private SchedulerAction action;
  private String appName;
  /**
   * When true, the flow name is ignored and every scheduler in the application is affected.
   */
  private boolean applyToAll;

  public SchedulerCommand(String appName, String flow, SchedulerAction action, boolean applyToAll) {
    this.appName = appName;
    this.flow = flow;
    this.action = action;
    this.applyToAll = applyToAll;
  }

  @Override
  public IDebuggerServerEvent execute() {

    try {
      ConfigurationComponentLocator locator = getComponentLocatorProvider().getLocator(appName);
      List<Component> possibleSchedulers = locator.find(ComponentIdentifier.buildFromStringRepresentation("mule:scheduler"));

      Stream<Component> flowConstructStream = possibleSchedulers.stream();
      if (!applyToAll) {
        // Keep only the schedulers whose first location part is the requested flow
        flowConstructStream = flowConstructStream.filter(
                                                         messageSource -> messageSource.getLocation().getParts().get(0).getPartPath()
                                                             .equals(flow));
      }

      // Components that are not SchedulerMessageSource are dropped without notice, so an empty
      // list reaches the action when nothing matches.
      Stream<SchedulerMessageSource> schedulerMessageSourceStream = flowConstructStream
              .filter(messageSource -> messageSource instanceof SchedulerMessageSource)
              .map(messageSource -> (SchedulerMessageSource) messageSource);

      return action.executeOver(schedulerMessageSourceStream.collect(Collectors.toList()));


    } catch (Exception e) {
      return new ErrorResponse(e.getMessage());
    }
  }

}
