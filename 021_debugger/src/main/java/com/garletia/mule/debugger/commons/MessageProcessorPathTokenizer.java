/*
 * Splits a processor path on '/' into its elements. A backslash directly before a slash escapes
 * it, so the slash stays inside the current element.
 */
package com.garletia.mule.debugger.commons;

import java.util.ArrayList;
import java.util.List;

public class MessageProcessorPathTokenizer
{
    public List<String> tokens(String path)
    {
        List<String> result = new ArrayList<String>();
        StringBuilder element = new StringBuilder();
        for (int i = 0; i < path.length(); i++)
        {
            char character = path.charAt(i);
            if (character == '/')
            {
                // A slash at index 0 is dropped without closing an element, so "/a/b" yields [a,
                // b] with no empty first token.
                if (i > 0)
                {
                    if (path.charAt(i - 1) != '\\')
                    {
                        result.add(element.toString());
                        element.delete(0, element.length());
                    }
                    else
                    {
                        // Removes the backslash that was already appended and puts the slash in
                        // its place, so "a\/b" yields the single token "a/b".
                        element.deleteCharAt(element.length() - 1);
                        element.append(character);
                    }
                }
            }
            else
            {
                element.append(character);
            }
        }
        // A trailing slash leaves the builder empty, so no empty last token is added. Consecutive
        // slashes still add one, so "a//b" gives [a, "", b].
        if (element.length() > 0)
        {
            result.add(element.toString());
        }
        return result;
    }
}
