// Stand-in for com.tordarel.gui.model.MetadataException (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model;

public class MetadataException extends java.lang.Exception {
}
