// Stand-in for org.aldetec.util.string.QuotingDecoder (the ETL engine and its designer GUI): called members only.
// Quotes are the given quote character, or either ' or " when none is given; the quote that opened a value closes
// it, and inside a value a doubled quote stands for one.
package org.aldetec.util.string;

public class QuotingDecoder {
  private Character quoteChar;
  private char openQuote;

  public java.lang.CharSequence decode(java.lang.CharSequence p0) {
    if (p0 == null || p0.length() < 2 || !isQuote(p0.charAt(0)) || p0.charAt(p0.length() - 1) != p0.charAt(0)) { return p0; }
    String quote = String.valueOf(p0.charAt(0));
    return p0.subSequence(1, p0.length() - 1).toString().replace(quote + quote, quote);
  }
  public boolean isEndQuote(char p0) { return p0 == openQuote; }
  public boolean isStartQuote(char p0) {
    if (isQuote(p0)) { openQuote = p0; return true; }
    return false;
  }
  public void setQuoteChar(java.lang.Character p0) { quoteChar = p0; }
  private boolean isQuote(char c) { return quoteChar != null ? c == quoteChar : c == '"' || c == '\''; }
}
