/*
 * Bundles a SchedulerAction with an app name, a flow name and an applyToAll flag as a SCHEDULER
 * request. The values are stored as given and read back through getters. The enum constant
 * serializes by name, so the ActionExecutor inside it is never written out with the request.
 */
package com.garletia.mule.debugger.request;

import java.util.Objects;

public class SchedulerRequest extends AbstractDebuggerRequest {

  private static final long serialVersionUID = -3770132565156419692L;

  public SchedulerRequest(final SchedulerAction action, final String appName, final String flow, final boolean applyToAll) {
    this.action = action;
    this.appName = appName;
    this.flow = flow;
    this.applyToAll = applyToAll;
  }

  @Override
  public DebugOperation getOperation() {
    return DebugOperation.SCHEDULER;
  }

  public SchedulerAction getAction() {
    return action;
  }

  private final SchedulerAction action;

  public String getAppName() {
    return appName;
  }

  public String getFlow() {
    return flow;
  }

  public boolean isApplyToAll() {
    return applyToAll;
  }

  private final String appName;
  private final String flow;
  private final boolean applyToAll;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        SchedulerRequest that = (SchedulerRequest) o;
        // Actions are compared with == because each enum constant exists only once. The names
        // compare by content, and null names match each other.
        return applyToAll == that.applyToAll && action == that.action && Objects.equals(appName, that.appName) &&
               Objects.equals(flow, that.flow);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), action, appName, flow, applyToAll);
    }
}
