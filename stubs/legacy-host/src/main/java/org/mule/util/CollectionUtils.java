// Stand-in for the older-generation host's org.mule.util.CollectionUtils: called members only.
package org.mule.util;

public class CollectionUtils extends org.apache.commons.collections.CollectionUtils {
}
