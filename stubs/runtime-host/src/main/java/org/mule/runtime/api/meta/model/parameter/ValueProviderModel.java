// Stand-in for the host's ValueProviderModel: only the members the project calls.
package org.mule.runtime.api.meta.model.parameter;

public interface ValueProviderModel {
}
