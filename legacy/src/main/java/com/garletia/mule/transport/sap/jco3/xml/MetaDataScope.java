/*
 * Selects which parameter sections transformJcoFunction writes (INPUT, OUTPUT or BOTH); each
 * constant carries a lowercase label, which getType and toString return.
 */
package com.garletia.mule.transport.sap.jco3.xml;

public enum MetaDataScope {
    INPUT("input"),
    OUTPUT("output"),
    BOTH("both");
    
    final String type;
    MetaDataScope(String type) {
        this.type = type;
    }
    
    public String getType() {
        return this.type;
    }
    
    public boolean isInput() {
        return INPUT.equals(this);
    }
    
    public boolean isOutput() {
        return OUTPUT.equals(this);
    }
    
    public boolean isBoth() {
        return BOTH.equals(this);
    }
    
    @Override
    public String toString() {
        return getType();
    }
}
