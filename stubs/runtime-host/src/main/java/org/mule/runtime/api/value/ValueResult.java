// Stand-in for the host's ValueResult: only the members the project calls.
package org.mule.runtime.api.value;

public interface ValueResult {
}
