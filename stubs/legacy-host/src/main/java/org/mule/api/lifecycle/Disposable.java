// Stand-in for the older-generation host's org.mule.api.lifecycle.Disposable: called members only.
package org.mule.api.lifecycle;

public interface Disposable {
    void dispose();
}
