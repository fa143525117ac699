// Stand-in for the runtime host type org.mule.metadata.api.model.AnyType: called members only.
package org.mule.metadata.api.model;

public interface AnyType extends MetadataType {}
