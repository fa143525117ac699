package com.sap.conn.jco;

// Stand-in for SAP JCo's AbapException (an ABAP exception a function raises) (library served by no registry): called members only.
public class AbapException extends JCoException {
    private final String messageClass;
    private final char messageType;
    private final String messageNumber;
    private final String[] messageParameters;
    private final String messageText;

    public AbapException(String key) { this(key, key); }

    public AbapException(String key, String message) {
        super(JCO_ERROR_ABAP_EXCEPTION, key, message);
        this.messageClass = null;
        this.messageType = ' ';
        this.messageNumber = null;
        this.messageParameters = new String[0];
        this.messageText = message;
    }

    public AbapException(String key, String messageClass, char messageType, String messageNumber, String[] messageParameters) {
        super(JCO_ERROR_ABAP_EXCEPTION, key, key);
        this.messageClass = messageClass;
        this.messageType = messageType;
        this.messageNumber = messageNumber;
        this.messageParameters = messageParameters;
        this.messageText = null;
    }

    public String getMessageClass() { return messageClass; }
    public char getMessageType() { return messageType; }
    public String getMessageNumber() { return messageNumber; }
    public String[] getMessageParameters() { return messageParameters; }
    public String getMessageText() { return messageText; }
}
