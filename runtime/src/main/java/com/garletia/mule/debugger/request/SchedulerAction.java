/*
 * Maps each scheduler command to a function that applies it to every SchedulerMessageSource in a
 * list and turns the outcome into an IDebuggerResponse. Callers pick a constant and call
 * executeOver, which delegates to that constant's ActionExecutor. Failures come back as a
 * SchedulerCommandExceptionResponse wrapping a RemoteDebugException rather than being thrown.
 */
package com.garletia.mule.debugger.request;

import com.garletia.mule.debugger.exception.RemoteDebugException;
import com.garletia.mule.debugger.response.IDebuggerResponse;
import com.garletia.mule.debugger.response.SchedulerCommandExceptionResponse;
import com.garletia.mule.debugger.response.SchedulerStartResponse;
import com.garletia.mule.debugger.response.SchedulerStopResponse;
import com.garletia.mule.debugger.response.SchedulerTriggerResponse;

import java.util.List;

import org.mule.runtime.api.source.SchedulerMessageSource;

public enum SchedulerAction {

  START(schedulers -> {
      // The loop stops at the first scheduler that throws, so earlier ones have already started
      // and later ones are left untouched. An empty list yields the success response without
      // touching anything, and a null list raises a NullPointerException that the catch turns into
      // an exception response.
      try {
          for (final SchedulerMessageSource scheduler : schedulers) {
              scheduler.start();
          }
          return new SchedulerStartResponse();
      } catch (Exception e) {
          return new SchedulerCommandExceptionResponse(new RemoteDebugException(e.getMessage(), e));
      }
  }),

  STOP(schedulers -> {
      try {
          for (final SchedulerMessageSource scheduler : schedulers) {
              scheduler.stop();
          }
          return new SchedulerStopResponse();
      } catch (Exception e) {
          return new SchedulerCommandExceptionResponse(new RemoteDebugException(e.getMessage(), e));
      }
  }),

  TRIGGER(schedulers -> {
      try {
          for (final SchedulerMessageSource scheduler : schedulers) {
              scheduler.trigger();
          }
          return new SchedulerTriggerResponse();
      } catch (Exception e) {
          return new SchedulerCommandExceptionResponse(new RemoteDebugException(e.getMessage(), e));
      }
  });

  private interface ActionExecutor {
      IDebuggerResponse execute(List<SchedulerMessageSource> schedulers);
  }

  private final ActionExecutor actionExecutor;

  SchedulerAction(final ActionExecutor actionExecutor) {
      this.actionExecutor = actionExecutor;
  }

  public IDebuggerResponse executeOver(List<SchedulerMessageSource> schedulers) {
      return actionExecutor.execute(schedulers);
  }
}
