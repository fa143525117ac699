package com.garletia.mule.transport.sap.metadata;

/**
 * <p>
 * Base class for Values
 * </p>
 *
 */
public abstract class Value extends IDocMetadataObject {

}
