package com.sap.conn.idoc;

// Stand-in for SAP IDoc's IDocMetaDataUnavailableException (library served by no registry): called members only.
public class IDocMetaDataUnavailableException extends RuntimeException {
    private final String key;

    public IDocMetaDataUnavailableException(String key, String message) {
        super(message);
        this.key = key;
    }

    public String getKey() { return key; }
}
