// Stand-in for the older-generation host's org.mule.util.IOUtils: called members only.
package org.mule.util;

public class IOUtils extends org.apache.commons.io.IOUtils {
    /** A resource from the classpath (the class's loader), else from the file system; null if neither has it. */
    public static java.io.InputStream getResourceAsStream(String resourceName, Class<?> callingClass) throws java.io.IOException {
        java.io.InputStream in = callingClass.getClassLoader().getResourceAsStream(resourceName);
        if (in == null) {
            java.io.File file = new java.io.File(resourceName);
            if (file.exists()) in = new java.io.FileInputStream(file);
        }
        return in;
    }
    public static String getResourceAsString(String resourceName, Class<?> callingClass) throws java.io.IOException {
        try (java.io.InputStream in = getResourceAsStream(resourceName, callingClass)) {
            if (in == null) throw new java.io.IOException("Resource " + resourceName + " not found");
            return toString(in, "UTF-8");
        }
    }
}
