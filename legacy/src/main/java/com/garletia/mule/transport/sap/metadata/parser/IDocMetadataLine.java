package com.garletia.mule.transport.sap.metadata.parser;

import com.google.common.base.Preconditions;

import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Representation of parsed input stream line. A line can be in one of these forms:
 * </p>
 * 
 * <ul>
 * <li> IDOCTYPE zMT_ORDERS01 666 </li>
 * <li> RECORD E1BPPAEXT PERNR 23 8 0 2 </li>
 * <li> VALUE EXT_FIELD_NAME 1</li>
 * <li> VALUE      NAME4 '08' OR blank </li>
 * <li> ALTERNATIVE MANDT char 003 0 0 2 </li>
 * </ul>
 * 
 * The type is the first word of the line; the value is the trimmed rest of the line.
 *
 */
public class IDocMetadataLine {

    private String type;
    private String value;
    private int lineNumber;

    /**
     * The line is trimmed before parsing, so leading indentation never becomes part of the type.
     */
    public IDocMetadataLine(@NotNull String line, int lineNumber) {
        Preconditions.checkNotNull(line, "Line cannot be null");
        parseLine(line.trim());
        this.lineNumber = lineNumber;
    }

    public IDocMetadataLine(@NotNull String line) {
        this(line, 0);
    }

    private void parseLine(String line) {
  
        int i = indexOfFirstSeparatorToken(line);
        
        // With no whitespace (i is -1) the whole line is the type and value stays null. An empty
        // line gives an empty type, which isEmpty reports.
        if ((i <= 0) || (i >= line.length())) {
            type = line;
        } else {
            type = line.substring(0, i).trim();
            // Skips only the one separator character; the trim drops any further spaces, e.g.
            // "VALUE      NAME4" gives the value "NAME4".
            value = line.substring(i + 1).trim();
        }
        
    }
    
    private int indexOfFirstSeparatorToken(String line)
    {
        for (int i = 0; i < line.length(); i++) {
            if (Character.isWhitespace(line.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    public boolean isEmpty() {
        return type == null || type.length() == 0;
    }

    /**
     * @return type The type
     */
    public String getType() {
        return type;
    }

    /**
     * @return the value.
     */
    public String getValue() {
        return value;
    }

    public boolean hasValue() {
        return value != null && value.length() > 0;
    }

    /**
     * Get line number where this line was read. This is intended to be used for debugging purposes only, do not
     * rely on it for anything else.
     * @return line number
     */
    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * Does not strip spaces first.
     * @return The unquoted value
     */
    public String getQuotedValue() {
        // getValue may be null, and unquote passes null through unchanged.
        return unquote(getValue());
    }

    /**
     * <p> Given value in the form: <b>'06'-'09'</b>, return <b>06</b> (unquoted). </p>
     * <p> This is used for min/max value on range elements. For example, if input is: <code>
     * RECORD Z-WEEKNM -INT1 8 2 0 8
     *   VALUE CALDAY '20010101'-'20991231'
     * </code>
     * Value to be returns is <b>20010101</b>
     * @return From value: <b>06</b> for <b>'06'-'09'</b>.
     */
    public String getFromValue() {
        // Splits on every '-', so a quoted value that itself contains '-' is cut at that hyphen. A
        // null value throws NullPointerException here.
        StringTokenizer st = new StringTokenizer(getValue(), "-");
        return st.hasMoreTokens() ? unquote(st.nextToken().trim()) : null;
    }

    /**
     * <p> Given value in the form: '06'-'09', return <b>09</b> (unquoted). </p>
     * <p> This is used for min/max value on range elements. For example, if input is: <code>
     * RECORD Z-WEEKNM -INT1 8 2 0 8
     *   VALUE CALDAY '20010101'-'20991231'
     * </code>
     * Value to be returns is <b>20991231</b>
     * @return To value: <b>09</b> for <b>'06'-'09'</b>.
     */
    public String getToValue() {
        StringTokenizer st = new StringTokenizer(getValue(), "-");
        if (st.hasMoreTokens()) {
            // Skips the from token; with no second token, null is returned.
            st.nextToken();
        }
        return st.hasMoreTokens() ? unquote(st.nextToken().trim()) : null;
    }

    /**
     * Unquote the given string (only if enclosed withing single quotes, otherwise leave
     * string intact).
     * @param str The string to unquote
     * @return The unquoted string.
     */
    private String unquote(String str) {
        // A lone "'" is left as it is, because the length must be over one.
        if (str != null && str.length() > 1 && str.startsWith("'") && str.endsWith("'")) {
            return str.substring(1, str.length() - 1);
        }
        return str;
    }

    @Override
    public String toString() {
        return getLineNumber()+"\t -> "+getType()+" ["+getValue()+"]";
    }
}
