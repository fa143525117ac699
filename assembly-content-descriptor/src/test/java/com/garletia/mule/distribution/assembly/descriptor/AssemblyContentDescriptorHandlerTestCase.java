package com.garletia.mule.distribution.assembly.descriptor;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.notNullValue;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.codehaus.plexus.archiver.zip.ZipArchiver;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AssemblyContentDescriptorHandlerTestCase {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void descriptorJarListsEveryFileWithSizeAndSha256() throws Exception {
    Path content = temp.newFolder("content").toPath();
    Path conf = Files.createDirectories(content.resolve("mule/conf")).resolve("wrapper.conf");
    Files.write(conf, "wrapper.java.initmemory=256\n".getBytes(StandardCharsets.UTF_8));

    ZipArchiver archiver = new ZipArchiver();
    // The directory's contents go in relative to the content folder, so the config file's entry is
    // named mule/conf/wrapper.conf.
    archiver.addDirectory(content.toFile());
    AssemblyContentDescriptorHandler handler = new AssemblyContentDescriptorHandler();
    handler.setDescriptorJarName("assembly-descriptor.jar");
    handler.setDescriptorJarDestPath("lib");
    // The handler is finalized before createArchive runs, so the descriptor jar it adds is written
    // into the same zip.
    handler.finalizeArchiveCreation(archiver);
    File zip = temp.newFile("distribution.zip");
    archiver.setDestFile(zip);
    archiver.createArchive();

    // The jar is expected under mule/lib, although the destination path given to the handler is
    // just lib.
    String yaml = readDescriptor(zip, "mule/lib/assembly-descriptor.jar");
    // The expected block fixes the exact YAML layout: a quoted name, the size in bytes, then the
    // quoted lowercase hex SHA-256, each on its own line with two-space indentation.
    assertThat(yaml, containsString("- name: \"mule/conf/wrapper.conf\"\n  size: " + Files.size(conf)
        + "\n  sha256: \"" + DigestUtils.sha256Hex(Files.readAllBytes(conf)) + "\""));
  }

  @Test
  public void handlerWithoutDescriptorJarSettingsIsRefused() {
    // Neither the jar name nor its destination path is set, so asking for the virtual files fails.
    IllegalStateException thrown =
        assertThrows(IllegalStateException.class, () -> new AssemblyContentDescriptorHandler().getVirtualFiles());

    assertThat(thrown.getMessage(), containsString("descriptorJarName and descriptorJarDestPath"));
  }

  private static String readDescriptor(File zip, String jarEntry) throws Exception {
    try (ZipFile zipFile = new ZipFile(zip)) {
      ZipEntry entry = zipFile.getEntry(jarEntry);
      assertThat(entry, notNullValue());
      // The descriptor jar is an entry inside the distribution zip, so it is read as a nested zip
      // stream rather than opened as a file.
      try (InputStream in = zipFile.getInputStream(entry); ZipInputStream jar = new ZipInputStream(in)) {
        for (ZipEntry e = jar.getNextEntry(); e != null; e = jar.getNextEntry()) {
          if (e.getName().equals("assembly-descriptor.yaml")) {
            return new String(jar.readAllBytes(), StandardCharsets.UTF_8);
          }
        }
      }
    }
    // Reached when the jar exists but holds no YAML entry; a missing jar has already failed the
    // assertion above.
    throw new AssertionError("No assembly-descriptor.yaml in " + jarEntry);
  }
}
