// Stand-in for the runtime host's base of configuration components.
package org.mule.runtime.api.component;

public abstract class AbstractComponent {
}
