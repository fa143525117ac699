package com.garletia.mule.transport.sap.metadata;

/**
 * <p>
 *     Base class for other IDoc model objects
 * </p>
 *
 */

public abstract class IDocMetadataObject  {

}
