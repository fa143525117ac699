/*
 * Runs the request's action over scheduler sources of one application. The sources come from the
 * application's component locator and are narrowed to a single flow unless the request applies to
 * all flows. The action's own result becomes the response. Any exception during lookup, filtering
 * or the action becomes an error response carrying its message.
 */
package com.garletia.mule.debugger.command;

import com.garletia.mule.debugger.request.SchedulerRequest;
import com.garletia.mule.debugger.response.ErrorResponse;
import com.garletia.mule.debugger.response.IDebuggerResponse;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.component.location.LocationPart;
import org.mule.runtime.api.source.SchedulerMessageSource;

/**
 * Executes the requested action over the scheduler sources of an application.
 *
 * Manages the {@link SchedulerRequest} command
 *
 */
public class SchedulerCommand extends AbstractCommand<SchedulerRequest> {

  @Override
  public IDebuggerResponse execute() {
    try {
      ConfigurationComponentLocator locator = getComponentLocatorProvider().getLocator(getRequest().getAppName());
      // Every component registered under the mule:scheduler identifier in the named application is
      // a candidate.
      List<Component> possibleSchedulers = locator.find(ComponentIdentifier.buildFromStringRepresentation("mule:scheduler"));

      Stream<Component> flowConstructStream = possibleSchedulers.stream();
      if (!getRequest().isApplyToAll()) {
        // A candidate is kept when the part path of the first part of its location equals the
        // requested flow name.
        flowConstructStream = flowConstructStream.filter(messageSource -> ((LocationPart) messageSource.getLocation()
            .getParts().get(0)).getPartPath()
            .equals(getRequest().getFlow()));
      }

      // Candidates that are not SchedulerMessageSource instances are dropped here, so the cast in
      // the map step cannot fail.
      Stream<SchedulerMessageSource> schedulerMessageSourceStream = flowConstructStream
          .filter(messageSource -> messageSource instanceof SchedulerMessageSource)
          .map(messageSource -> ((SchedulerMessageSource) messageSource));

      return getRequest().getAction().executeOver(schedulerMessageSourceStream.collect(Collectors.toList()));
    } catch (Exception e) {
      // Errors are reported to the client instead of propagating out of the command.
      return new ErrorResponse(e.getMessage());
    }
  }
}
