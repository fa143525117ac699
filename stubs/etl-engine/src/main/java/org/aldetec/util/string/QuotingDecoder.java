// Stand-in for org.aldetec.util.string.QuotingDecoder (the ETL engine and its designer GUI): called members only.
package org.aldetec.util.string;

public class QuotingDecoder {
  public java.lang.CharSequence decode(java.lang.CharSequence p0) { return null; }
  public boolean isEndQuote(char p0) { return false; }
  public boolean isStartQuote(char p0) { return false; }
  public java.lang.Object setQuoteChar(java.lang.Character p0) { return null; }
}
