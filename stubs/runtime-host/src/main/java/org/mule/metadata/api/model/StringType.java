// Stand-in for the runtime host type org.mule.metadata.api.model.StringType: called members only.
package org.mule.metadata.api.model;

public interface StringType extends MetadataType {}
