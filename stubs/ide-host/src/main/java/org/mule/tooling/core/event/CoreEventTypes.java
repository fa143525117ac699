// Stand-in for org.mule.tooling.core.event.CoreEventTypes (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.core.event;

public class CoreEventTypes {
  public static java.lang.String ON_DATASENSE_JOB_EVENT;
}
