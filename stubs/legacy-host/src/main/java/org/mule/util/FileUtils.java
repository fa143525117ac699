// Stand-in for the older-generation host's org.mule.util.FileUtils: called members only.
package org.mule.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {
    public static final String DEFAULT_ENCODING = "UTF-8";
    public static File newFile(File parent, String child) { return new File(parent, child); }
    public static File newFile(String path) { return new File(path); }
    public static void moveFile(File from, File to) throws IOException { if (!from.renameTo(to)) throw new IOException("Could not move " + from + " to " + to); }
    public static boolean deleteFile(File file) { return file.delete(); }
    public static void unzip(File archive, File directory) throws IOException {
        try (ZipFile zip = new ZipFile(archive)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File f = new File(directory, entry.getName());
                if (!f.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) throw new IOException("Entry outside target: " + entry.getName());
                if (entry.isDirectory()) { f.mkdirs(); continue; }
                f.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); FileOutputStream out = new FileOutputStream(f)) { in.transferTo(out); }
            }
        }
    }
}
