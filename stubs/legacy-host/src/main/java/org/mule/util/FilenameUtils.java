// Stand-in for the older-generation host's org.mule.util.FilenameUtils: called members only.
package org.mule.util;

public class FilenameUtils extends org.apache.commons.io.FilenameUtils {
}
