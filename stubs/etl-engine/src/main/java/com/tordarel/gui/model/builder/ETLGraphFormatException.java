// Stand-in for com.tordarel.gui.model.builder.ETLGraphFormatException (the ETL engine's designer model): a .grf
// file that cannot be read as a graph.
package com.tordarel.gui.model.builder;

public class ETLGraphFormatException extends java.lang.Exception {
  public ETLGraphFormatException() { }
  public ETLGraphFormatException(String message, Throwable cause) { super(message, cause); }
}
