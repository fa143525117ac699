package com.garletia.mule.runtime.gw.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FileUtils {
    /**
     * 1024 * 1024 * 1024 fits in an int, so this limit needs no long suffix, while the 5GB total
     * needs 5L to avoid int overflow.
     */
    private static final long MAX_ENTRY_SIZE = 1024 * 1024 * 1024; // 1GB
    private static final long MAX_TOTAL_SIZE = 5L * 1024 * 1024 * 1024; // 5GB
    private static final int MAX_ENTRIES = 10000;
    /**
     * Integer ratio of uncompressed to compressed size; for example, 200 MB packed into 1 MB gives
     * 200 and is rejected.
     */
    private static final int COMPRESSION_RATIO_THRESHOLD = 100; // Max ratio allowed

    private FileUtils() {}

    /**
     * Safely unzips a file to the specified destination directory, protecting against
     * Zip Slip and other common ZIP-based attacks.
     *
     * @param zipFile the ZIP file to extract
     * @param destinationDir the directory where files should be extracted
     * @throws IOException if an I/O error occurs or security violation is detected
     */
    public static void unzip(File zipFile, File destinationDir) throws IOException {
        if (!zipFile.exists()) {
            throw new IOException("ZIP file does not exist: " + zipFile.getAbsolutePath());
        }

        if (!zipFile.isFile()) {
            throw new IOException("Not a file: " + zipFile.getAbsolutePath());
        }

        // Create destination directory if it doesn't exist
        if (!destinationDir.exists()) {
            Files.createDirectories(destinationDir.toPath());
        }

        // toRealPath resolves symbolic links in the destination so the later startsWith check
        // compares against the real directory.
        Path destinationPath = destinationDir.toPath().toRealPath();
        long totalExtractedSize = 0;
        int entryCount = 0;

        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry = zipIn.getNextEntry();

            while (entry != null) {
                // Security check 1: Limit number of entries
                if (++entryCount > MAX_ENTRIES) {
                    throw new IOException("ZIP file contains too many entries (max: " + MAX_ENTRIES + ")");
                }

                String entryName = entry.getName();

                // Security check 2: Validate entry name
                validateEntryName(entryName);

                // Security check 3: Verify resolved path is within destination directory (Zip Slip protection)
                Path entryPath = destinationPath.resolve(entryName).normalize();
                // Path.startsWith compares whole path elements, so a sibling such as "out2" does
                // not match a destination "out".
                if (!entryPath.startsWith(destinationPath)) {
                    throw new IOException("Entry is outside of the target directory: " + entryName);
                }

                // Security check 4: Check entry size
                long entrySize = entry.getSize();
                if (entrySize > MAX_ENTRY_SIZE) {
                    throw new IOException("Entry size exceeds maximum allowed size: " + entryName);
                }

                // Security check 5: Check compression ratio (zip bomb detection)
                long compressedSize = entry.getCompressedSize();
                // The guard skips unknown (-1) and zero sizes, which also avoids division by zero.
                if (compressedSize > 0 && entrySize > 0) {
                    long compressionRatio = entrySize / compressedSize;
                    if (compressionRatio > COMPRESSION_RATIO_THRESHOLD) {
                        throw new IOException("Entry has suspicious compression ratio: " + entryName);
                    }
                }

                if (!entry.isDirectory()) {
                    // Create parent directories if needed
                    File parentDir = entryPath.toFile().getParentFile();
                    if (parentDir != null && !parentDir.exists()) {
                        Files.createDirectories(parentDir.toPath());
                    }

                    // Extract file with size checking
                    long extractedSize = extractFile(zipIn, entryPath.toString(), entrySize);
                    // Counts bytes actually written, not declared sizes, so entries with no
                    // declared size still count toward the total.
                    totalExtractedSize += extractedSize;

                    // Security check 6: Cumulative size check
                    if (totalExtractedSize > MAX_TOTAL_SIZE) {
                        throw new IOException("Total extracted size exceeds maximum allowed size");
                    }
                } else {
                    // Handle directory
                    Files.createDirectories(entryPath);
                }

                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        }
    }

    /**
     * Validates the ZIP entry name for security issues.
     */
    private static void validateEntryName(String entryName) throws IOException {
        if (entryName == null || entryName.isEmpty()) {
            throw new IOException("Invalid entry name: empty or null");
        }

        // Check for absolute paths
        if (entryName.startsWith("/") || entryName.startsWith("\\")) {
            throw new IOException("Invalid entry name: absolute path not allowed: " + entryName);
        }

        // Check for parent directory references
        if (entryName.contains("..")) {
            throw new IOException("Invalid entry name: parent directory reference not allowed: " + entryName);
        }

        // Check for control characters
        for (char c : entryName.toCharArray()) {
            if (Character.isISOControl(c)) {
                throw new IOException("Invalid entry name: contains control characters: " + entryName);
            }
        }
    }

    /**
     * Extracts a file from the ZIP stream with size checking.
     */
    private static long extractFile(ZipInputStream zipIn, String filePath, long declaredSize) throws IOException {
        long totalBytesRead = 0;
        byte[] buffer = new byte[4096];

        try (FileOutputStream fos = new FileOutputStream(filePath)) {
            int bytesRead;

            while ((bytesRead = zipIn.read(buffer)) != -1) {
                totalBytesRead += bytesRead;

                // Security check: Verify actual size doesn't exceed declared size significantly
                if (declaredSize >= 0 && totalBytesRead > declaredSize + buffer.length) {
                    throw new IOException("Extracted size exceeds declared size for: " + filePath);
                }

                // Security check: Enforce maximum file size
                if (totalBytesRead > MAX_ENTRY_SIZE) {
                    throw new IOException("Entry size exceeds maximum allowed size: " + filePath);
                }

                // Limits are checked before writing, so a rejected chunk never reaches disk, but
                // bytes written earlier stay in the partial file.
                fos.write(buffer, 0, bytesRead);
            }
        }

        return totalBytesRead;
    }
}
