/*
 * Turns an XML payload into an SapObject typed as an SAP function.
 */
package com.garletia.mule.transport.sap.transformers;

import com.garletia.mule.transport.sap.SapType;

public class XmlToSapFunction extends XmlToSapObject {

    public XmlToSapFunction() {
        super(SapType.FUNCTION);
    }
}
