// Stand-in for the host's ComponentLocation: only the members the project calls.
package org.mule.runtime.api.component.location;

public interface ComponentLocation {
}
