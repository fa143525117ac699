/*
 * Holds one application's breakpoints and finds a breakpoint whose path matches a given component
 * location.
 */
package com.garletia.mule.debugger.handler.impl;

import com.garletia.mule.debugger.dto.Breakpoint;
import com.garletia.mule.debugger.util.ComponentLocationMatcher;

import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.api.component.location.ComponentLocation;

public class ApplicationBreakpointHandler {

  /**
   * As a HashSet, equal breakpoints are stored once and iteration order is undefined.
   */
  private final Set<Breakpoint> breakpoints = new HashSet<>();

  ApplicationBreakpointHandler() {}

  Breakpoint searchFlowBreakpointOn(ComponentLocation componentLocation) {
    // If several breakpoints match, the one returned depends on set iteration order. A null result
    // means none matched.
    for (Breakpoint breakpoint : breakpoints) {
      if (ComponentLocationMatcher.matches(componentLocation, breakpoint.getPath())) {
        return breakpoint;
      }
    }
    return null;
  }

  public Set<Breakpoint> getBreakpoints() {
    // Returns the stored set itself, not a copy, so callers see later changes.
    return breakpoints;
  }

  void removeBreakpoint(Breakpoint Breakpoint) {
    breakpoints.remove(Breakpoint);
  }

  void addBreakpoint(Breakpoint Breakpoint) {
    breakpoints.add(Breakpoint);
  }
}
