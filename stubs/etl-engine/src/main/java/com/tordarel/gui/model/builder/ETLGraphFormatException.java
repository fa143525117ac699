// Stand-in for com.tordarel.gui.model.builder.ETLGraphFormatException (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model.builder;

public class ETLGraphFormatException extends java.lang.Exception {
}
