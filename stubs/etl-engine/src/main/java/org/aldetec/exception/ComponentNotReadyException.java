// Stand-in for org.aldetec.exception.ComponentNotReadyException (the ETL engine and its designer GUI): called members only.
package org.aldetec.exception;

public class ComponentNotReadyException extends java.lang.Exception {
  public ComponentNotReadyException() { }
  public ComponentNotReadyException(String message) { super(message); }
}
