package com.garletia.mule.tests.sap;

/**
 * This class is a container for operations, every public method in this class will be taken as an extension operation.
 */
public class MulesoftSapOperations {

    /**
     * Operation that performs no action.
     */
    public void sapOperation() {

    }
}
