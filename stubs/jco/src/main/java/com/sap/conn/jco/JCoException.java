package com.sap.conn.jco;

// Stand-in for SAP JCo's JCoException (library served by no registry): called members only.
public class JCoException extends Exception {
    public static final int JCO_ERROR_CONFIGURATION = 101;
    public static final int JCO_ERROR_COMMUNICATION = 102;
    public static final int JCO_ERROR_LOGON_FAILURE = 103;
    public static final int JCO_ERROR_ABAP_EXCEPTION = 123;
    public static final int JCO_ERROR_SYSTEM_FAILURE = 104;

    private final int group;
    private final String key;

    public JCoException(int group, String key, String message) {
        super(message);
        this.group = group;
        this.key = key;
    }

    public int getGroup() { return group; }

    public String getKey() { return key; }
}
