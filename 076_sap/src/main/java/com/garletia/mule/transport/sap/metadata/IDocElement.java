package com.garletia.mule.transport.sap.metadata;

/**
 * An element of an IDoc's segment structure: a segment or a segment group.
 */
public abstract class IDocElement extends IDocMetadataObject {
}
