// Stand-in for the older-generation host's org.mule.util.MapUtils: called members only.
package org.mule.util;

import java.util.Map;

public class MapUtils {
    public static long getLongValue(Map map, Object key, long defaultValue) {
        Object value = map == null ? null : map.get(key);
        if (value == null) return defaultValue;
        // A string that is not a whole number throws here, while commons-collections
        // MapUtils.getLongValue returns the default.
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }
}
