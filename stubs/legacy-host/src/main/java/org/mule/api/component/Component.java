// Stand-in for the older-generation host's org.mule.api.component.Component: called members only.
package org.mule.api.component;

public interface Component {
}
