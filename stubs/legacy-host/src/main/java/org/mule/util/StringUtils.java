// Stand-in for the older-generation host's org.mule.util.StringUtils: called members only.
package org.mule.util;

public class StringUtils extends org.apache.commons.lang.StringUtils {
}
