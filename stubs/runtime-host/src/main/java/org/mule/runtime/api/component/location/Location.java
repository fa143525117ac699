// Stand-in for the runtime host's Location.
package org.mule.runtime.api.component.location;

public class Location {
  private final String path;
  private Location(String path) { this.path = path; }
  public static Location of(String path) { return new Location(path); }
  public String toString() { return path; }
}
