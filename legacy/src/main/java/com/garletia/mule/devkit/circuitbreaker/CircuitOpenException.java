/*
 * Checked exception that declares no fields or constructors of its own.
 */
package com.garletia.mule.devkit.circuitbreaker;

public class CircuitOpenException extends Exception {

    private static final long serialVersionUID = -1087947009213021862L;

}
