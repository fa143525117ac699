/*
 * Marks XML conversion failures as a kind of SapException.
 */
package com.garletia.mule.transport.sap.jco3.xml;

import com.garletia.mule.transport.sap.jco3.SapException;

public class SapXmlParserException extends SapException {
	
	private static final long serialVersionUID = 3305171051967259123L;

    public SapXmlParserException(String cause)
    {
        super(cause);
    }
    
    /**
     * Only this constructor tags the wrapped cause as XML_PARSING; the message-only one passes
     * just the text.
     */
    public SapXmlParserException(String causePrefix, Throwable cause)
    {
        super(causePrefix, SapException.ExceptionType.XML_PARSING, cause);
    }

}
