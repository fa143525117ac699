// Stand-in for the host file transport's org.mule.transport.file.ExpressionFilenameParser: each #[...] of the pattern
// replaced by its value on the message (the plain expression language stand-in).
package org.mule.transport.file;

import org.mule.api.MuleMessage;
import org.mule.el.SimpleExpressionManager;

public class ExpressionFilenameParser implements FilenameParser {
    public String getFilename(MuleMessage message, String pattern) {
        return new SimpleExpressionManager().parse(pattern, message);
    }
}
