// Stand-in for the host file transport's org.mule.transport.file.FilenameParser: a file name from a pattern.
package org.mule.transport.file;

import org.mule.api.MuleMessage;

public interface FilenameParser {
    String getFilename(MuleMessage message, String pattern);
}
