// Stand-in for the host's ConfigResource: only the members the project calls.
package org.mule.runtime.dsl.api;

public interface ConfigResource {
}
