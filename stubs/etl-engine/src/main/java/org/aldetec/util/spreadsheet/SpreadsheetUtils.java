// generated
// Stand-in for org.aldetec.util.spreadsheet.SpreadsheetUtils (the ETL engine and its designer GUI): called members only.
package org.aldetec.util.spreadsheet;

public class SpreadsheetUtils {
  public static class SpreadsheetFormat {
    public static java.lang.String AUTO;
    public static java.lang.String XLS;
    public static java.lang.String XLSX;
    public static org.aldetec.util.spreadsheet.SpreadsheetUtils.SpreadsheetFormat valueOf(java.lang.Object p0) { return null; }
  }
}
