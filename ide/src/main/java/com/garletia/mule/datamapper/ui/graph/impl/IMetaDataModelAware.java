/*
 * Declares getters and setters for a connector name, an operation name and a type. It also
 * declares a DataSense flag that has a setter but no getter.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

public interface IMetaDataModelAware {

    void setDataSense(Boolean value);
    
    void setConnectorName(String name);
    
    void setOperationName(String name);
    
    void setType(String type);
    
    String getOperationName();
    
    String getType();
    
    String getConnectorName();

}
