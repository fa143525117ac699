// Stand-in for the older-generation host's org.mule.MuleCoreExtension: called members only.
package org.mule;

import org.mule.api.lifecycle.Lifecycle;
import org.mule.api.NamedObject;

public interface MuleCoreExtension extends Lifecycle, NamedObject {
}
