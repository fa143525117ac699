/*
 * Signals an invalid SAP object; a SapException subtype whose four constructors pass an optional
 * message and cause straight to the superclass.
 */
package com.garletia.mule.transport.sap.jco3;

public class InvalidSapObjectException extends SapException
{
    private static final long serialVersionUID = -2149684955038370082L;

    public InvalidSapObjectException()
    {
        super();
    }

    public InvalidSapObjectException(String message)
    {
        super(message);
    }

    public InvalidSapObjectException(Throwable ex)
    {
        super(ex);
    }

    public InvalidSapObjectException(String message, Throwable ex)
    {
        super(message, ex);
    }

}
