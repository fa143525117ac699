// Stand-in for the runtime host type org.mule.metadata.api.model.VoidType: called members only.
package org.mule.metadata.api.model;

public interface VoidType extends MetadataType {}
