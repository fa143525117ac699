// Stand-in for the older-generation host's org.mule.util.PropertiesUtils: called members only.
package org.mule.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtils {
    /** Loads a properties file from the file system, else from the class path of the caller's class. */
    public static Properties loadProperties(String fileName, Class<?> callingClass) throws IOException {
        InputStream in = null;
        java.io.File f = new java.io.File(fileName);
        if (f.isFile()) in = new java.io.FileInputStream(f);
        else if (callingClass != null) in = callingClass.getClassLoader().getResourceAsStream(fileName);
        if (in == null) throw new IOException("Unable to load " + fileName);
        try (InputStream s = in) { Properties p = new Properties(); p.load(s); return p; }
    }
}
