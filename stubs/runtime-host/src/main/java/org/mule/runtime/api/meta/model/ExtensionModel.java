// Stand-in for the host's ExtensionModel: only the members the project calls.
package org.mule.runtime.api.meta.model;

public interface ExtensionModel {
}
