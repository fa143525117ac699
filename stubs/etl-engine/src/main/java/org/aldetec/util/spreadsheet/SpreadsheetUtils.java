// Stand-in for org.aldetec.util.spreadsheet.SpreadsheetUtils (the ETL engine and its designer GUI): called members only.
package org.aldetec.util.spreadsheet;

public class SpreadsheetUtils {
  public static enum SpreadsheetFormat {
    AUTO, XLS, XLSX;
  }
}
