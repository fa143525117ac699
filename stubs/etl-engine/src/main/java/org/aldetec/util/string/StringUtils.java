// Stand-in for org.aldetec.util.string.StringUtils (the ETL engine's string helpers): called members only.
package org.aldetec.util.string;

public class StringUtils {
  public static int count(String s, char c) {
    int n = 0;
    for (int i = 0; s != null && i < s.length(); i++) {
      if (s.charAt(i) == c) {
        n++;
      }
    }
    return n;
  }

  public static boolean isBlank(String s) {
    return s == null || s.trim().isEmpty();
  }

  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  /** A name usable as a record field name: letters, digits and underscores, not starting with a digit. */
  public static String normalizeName(String name) {
    if (name == null) {
      return null;
    }
    StringBuilder result = new StringBuilder();
    for (char c : name.toCharArray()) {
      result.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
    }
    if (result.length() == 0 || Character.isDigit(result.charAt(0))) {
      result.insert(0, '_');
    }
    return result.toString();
  }

  /** A label (such as a CSV header) as a field name. */
  public static CharSequence normalizeString(String s) {
    return normalizeName(s);
  }

  /** Reads the escapes of a delimiter setting (\\n, \\r, \\t, \\\\) into the characters. */
  public static String stringToSpecChar(String s) {
    if (s == null) {
      return null;
    }
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' && i + 1 < s.length()) {
        char next = s.charAt(++i);
        result.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next == 't' ? '\t' : next);
      } else {
        result.append(c);
      }
    }
    return result.toString();
  }

  public static StringBuilder trim(StringBuilder s) {
    return new StringBuilder(s.toString().trim());
  }
}
