// Stand-in for com.tordarel.gui.model.NoDescriptorFoundException (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model;

public class NoDescriptorFoundException extends java.lang.Exception {
}
