// Stand-in for org.aldetec.util.string.TagName (the ETL engine's XML tag names): encodes any text as a valid XML
// element name, writing each character a name may not hold (at its place) as _xHHHH_, and decodes it back.
package org.aldetec.util.string;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagName {
  private static final Pattern ESCAPE = Pattern.compile("_x([0-9A-Fa-f]{4})_");

  public static String encode(String name) {
    if (name == null) {
      return null;
    }
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      boolean valid = i == 0 ? Character.isLetter(c) || c == '_' : Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
      boolean looksLikeEscape = c == '_' && ESCAPE.matcher(name.substring(i)).lookingAt();
      if (valid && !looksLikeEscape) {
        result.append(c);
      } else {
        result.append(String.format("_x%04X_", (int) c));
      }
    }
    return result.toString();
  }

  public static String decode(String name) {
    if (name == null) {
      return null;
    }
    Matcher m = ESCAPE.matcher(name);
    StringBuffer result = new StringBuffer();
    while (m.find()) {
      m.appendReplacement(result, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
    }
    m.appendTail(result);
    return result.toString();
  }
}
