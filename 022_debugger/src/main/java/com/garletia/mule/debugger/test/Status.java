/*
 * Enumeration with three constants: ACTIVE, PASSIVE and DOWN.
 */
package com.garletia.mule.debugger.test;

public enum Status {
    ACTIVE, PASSIVE, DOWN
}
