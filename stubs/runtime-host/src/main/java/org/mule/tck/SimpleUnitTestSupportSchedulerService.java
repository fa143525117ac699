// Stand-in for the host test kit scheduler service of unit tests: the host's simple scheduler service, stoppable
// as a service is.
package org.mule.tck;

import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.core.internal.scheduler.SimpleSchedulerService;

public class SimpleUnitTestSupportSchedulerService extends SimpleSchedulerService implements Stoppable {
}
