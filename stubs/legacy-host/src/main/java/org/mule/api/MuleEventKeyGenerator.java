// Stand-in for the older-generation host's org.mule.api.MuleEventKeyGenerator: called members only.
package org.mule.api;

import java.io.Serializable;

public interface MuleEventKeyGenerator {
    Serializable generateKey(MuleEvent event) throws NotSerializableException;
}
