// Stand-in for org.aldetec.util.string.QuotingDecoder (the ETL engine and its designer GUI): called members only.
// Quotes are the given quote character, or either ' or " when none is given; the quote that opened a value closes
// it, and inside a value a doubled quote stands for one.
package org.aldetec.util.string;

public class QuotingDecoder {
  private Character quoteChar;
  private char openQuote;

  public java.lang.CharSequence decode(java.lang.CharSequence text) {
    if (text == null || text.length() < 2 || !isQuote(text.charAt(0)) || text.charAt(text.length() - 1) != text.charAt(0)) { return text; }
    String quote = String.valueOf(text.charAt(0));
    return text.subSequence(1, text.length() - 1).toString().replace(quote + quote, quote);
  }
  public boolean isEndQuote(char c) { return c == openQuote; }
  public boolean isStartQuote(char c) {
    if (isQuote(c)) { openQuote = c; return true; }
    return false;
  }
  public void setQuoteChar(java.lang.Character quoteChar) { this.quoteChar = quoteChar; }
  private boolean isQuote(char c) { return quoteChar != null ? c == quoteChar : c == '"' || c == '\''; }
}
