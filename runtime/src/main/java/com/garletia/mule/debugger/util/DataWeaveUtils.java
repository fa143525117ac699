/*
 * Builds DataWeave selector expressions by adding a field selector or an index to a prefix
 * expression. The three-argument appendSelector picks field selection when the key is a String and
 * index selection otherwise. A field name that matches the identifier pattern and is not one of
 * the listed keywords gets dot notation, and any other name is wrapped in single quotes.
 */
package com.garletia.mule.debugger.util;

import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Some DataWeave concepts helpers
 */
public class DataWeaveUtils
{
    private final static Pattern VALID_DW_IDENTIFIER_PATTERN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*$");
    final static Set<String> DW_IDENTIFIERS = Stream.of("if","else","unless","using","---",
            "as","is","null","true","false","default","case","fun","input","output"
            ,"ns","type","import","var","and","or","throw","do","for","yield","enum","private","async").collect(Collectors.toSet());

    private DataWeaveUtils()
    {
        throw new IllegalStateException("Not meant to be instanciated");
    }

    static boolean isValidIdentifier(String name)
    {
        // A name must start with a letter and continue with letters, digits or underscores, so
        // "order_1" passes, while "1st", "my-key" and the keyword "type" fail.
        return VALID_DW_IDENTIFIER_PATTERN.matcher(name).matches() && !DW_IDENTIFIERS.contains(name);
    }

    public static String appendSelector(String prefixExpression, Object key, int index)
    {
        // Any key that is not a String, null included, uses the position index instead.
        return key instanceof String ? appendSelector(prefixExpression, (String) key) : appendIndex(prefixExpression, index);
    }

    public static String appendIndex(String prefixExpression, int index)
    {
        return prefixExpression + "[" + index + "]";
    }

    public static String appendSelector(String prefixExpression, String identifier)
    {
        String postfixExpression;

        if (isValidIdentifier(identifier))
        {
            postfixExpression = "." + identifier;
        }
        else
        {
            // For example, prefix "payload" with "first name" gives "payload.'first name'".
            postfixExpression = ".'" + identifier + "'";
        }

        return prefixExpression + postfixExpression;
    }
}
