// Stand-in for the older-generation host's org.mule.util.IOUtils: called members only.
package org.mule.util;

public class IOUtils extends org.apache.commons.io.IOUtils {
}
