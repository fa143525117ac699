/*
 * Splits a path into elements at each '/', where "\/" stands for a literal slash inside an
 * element. Characters collect in a buffer that is flushed at every unescaped slash.
 */
package com.garletia.mule.debugger.util;

import java.util.ArrayList;
import java.util.List;

public class MessageProcessorPathTokenizer
{
    public List<String> tokens(String path)
    {
        List<String> result = new ArrayList<>();
        StringBuilder element = new StringBuilder();

        for (int i = 0; i < path.length(); i++)
        {
            char character = path.charAt(i);
            if (character == '/')
            {
                // A slash at position zero is skipped, so a leading slash adds no empty token.
                if (i > 0)
                {
                    if (path.charAt(i - 1) != '\\')
                    {
                        // Adjacent slashes give an empty token, so "a//b" yields "a", "", "b".
                        result.add(element.toString());
                        element.delete(0, element.length());
                    }
                    else
                    {
                        // This removes the backslash that was already appended, so "a\/b" yields
                        // "a/b".
                        element.deleteCharAt(element.length() -1);
                        element.append(character);
                    }
                }
            }
            else
            {
                element.append(character);
            }
        }

        // A trailing slash leaves the buffer empty, so no empty last token is added.
        if (element.length() > 0)
        {
            result.add(element.toString());
        }

        return result;
    }
}
