/*
 * Builds a manifest of the assembled distribution once the archiver has collected its contents.
 * Each non-directory resource is read and hashed, and its name, size and SHA-256 are collected
 * into the shared entries list. That list is written as YAML, packed into a single-entry jar, and
 * added back to the same archive under the assembly root. Both setters must be called before any
 * overridden method, because each of those methods except finalizeArchiveExtraction calls
 * checkConfig first.
 */
package com.garletia.mule.distribution.assembly.descriptor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.jar.JarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.maven.plugins.assembly.filter.ContainerDescriptorHandler;
import org.codehaus.plexus.archiver.ArchiveEntry;
import org.codehaus.plexus.archiver.Archiver;
import org.codehaus.plexus.archiver.ArchiverException;
import org.codehaus.plexus.archiver.UnArchiver;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.components.io.fileselectors.FileInfo;

@Component(role = ContainerDescriptorHandler.class, hint = "assembly-content-descriptor")
public class AssemblyContentDescriptorHandler implements ContainerDescriptorHandler {

  private static final String ASSEMBLY_DESCRIPTOR_YAML_FILE_NAME = "assembly-descriptor.yaml";

  private final List<AssemblyEntry> entries = new ArrayList<>();

  private String descriptorJarName;

  private String descriptorJarDestPath;

  @Override
  public void finalizeArchiveCreation(Archiver archiver) throws ArchiverException {
    checkConfig();

    // The list is instance state, so it is cleared to keep a reused handler from carrying over
    // entries from an earlier run.
    if (!entries.isEmpty()) {
      entries.clear();
    }

    archiver.getResources().forEachRemaining(archiveEntry -> {
      // Only file resources are hashed and listed; directory resources are skipped.
      if (!archiveEntry.getResource().isDirectory()) {
        extractEntryInfo(archiveEntry);
      }
    });

    try {
      final File descriptor = Files.createTempFile(descriptorJarName, ".tmp").toFile();
      // The temp jar is handed to the archiver rather than deleted here, so it is only removed
      // when the JVM exits.
      descriptor.deleteOnExit();
      final File yamlDescriptor = createYamlDescriptor(entries);
      buildDescriptorArchive(yamlDescriptor, descriptor);

      // The destination is derived from the first collected entry, so at least one non-directory
      // resource must be present.
      final String descriptorDestPath = buildDescriptorDestPath(entries.get(0).getName());
      archiver.addFile(descriptor, descriptorDestPath);
    } catch (IOException e) {
      throw new ArchiverException("Error generating the distribution assembly content descriptor", e);
    }
  }

  @Override
  public void finalizeArchiveExtraction(UnArchiver unarchiver) throws ArchiverException {
  }

  @Override
  public List<String> getVirtualFiles() {
    checkConfig();

    // The YAML name is reported as a virtual file belonging to this handler.
    return Collections.singletonList(ASSEMBLY_DESCRIPTOR_YAML_FILE_NAME);
  }

  @Override
  public boolean isSelected(FileInfo fileInfo) throws IOException {
    checkConfig();

    // Every file is selected; the call only serves to enforce the configuration check.
    return true;
  }

  private void checkConfig() {
    if (this.descriptorJarName == null || this.descriptorJarDestPath == null) {
      throw new IllegalStateException("You must configure descriptorJarName and descriptorJarDestPath in your containerDescriptorHandler declaration.");
    }
  }

  public void setDescriptorJarDestPath(String destPath) {
    this.descriptorJarDestPath = destPath;
  }

  public void setDescriptorJarName(String descriptorJarName) {
    this.descriptorJarName = descriptorJarName;
  }

  private void extractEntryInfo(ArchiveEntry archiveEntry) {
    try (InputStream entryInputStream = archiveEntry.getInputStream()) {
      // The hash covers the full stream content and is returned as lowercase hex, 64 characters
      // long.
      String sha256 = DigestUtils.sha256Hex(entryInputStream);
      // The size comes from the resource metadata, not from the bytes read for the hash.
      entries.add(new AssemblyEntry(archiveEntry.getName(), archiveEntry.getResource().getSize(), sha256));
    } catch (IOException e) {
      throw new ArchiverException("Error generating the Mule distribution assembly descriptor", e);
    }
  }

  // The descriptor jar is placed under the assembly root directory, taken from the first path segment of an entry.
  private String buildDescriptorDestPath(String someAssemblyEntry) {
    final String assemblyRootDir = someAssemblyEntry.substring(0, someAssemblyEntry.indexOf(File.separator));
    // For example, on a '/' separator system the entry "mule-standalone/lib/a.jar" with destPath
    // "lib/boot" and name "desc.jar" gives "mule-standalone/lib/boot/desc.jar".
    return String.join(File.separator, assemblyRootDir, descriptorJarDestPath, descriptorJarName);
  }

  private File createYamlDescriptor(List<AssemblyEntry> assemblyEntries) throws IOException {
    final File resultYaml = Files.createTempFile(ASSEMBLY_DESCRIPTOR_YAML_FILE_NAME, ".tmp").toFile();
    resultYaml.deleteOnExit();
    buildYamlObjectMapper().writeValue(resultYaml, assemblyEntries);
    return resultYaml;
  }

  private ObjectMapper buildYamlObjectMapper() {
    // The YAML has no leading "---" marker, uses kebab-case keys, and writes java.time values as
    // text instead of numeric timestamps.
    return new ObjectMapper(new YAMLFactory().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER))
        .setPropertyNamingStrategy(PropertyNamingStrategies.KEBAB_CASE)
        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        .registerModule(new JavaTimeModule());
  }

  private void buildDescriptorArchive(File yamlDescriptor, File descriptorJar) throws IOException {
    try (JarArchiveOutputStream jarOutStream = new JarArchiveOutputStream(new BufferedOutputStream(Files.newOutputStream(descriptorJar.toPath())))) {
      // Entry metadata such as size and time is taken from the temp YAML file, while the entry
      // name inside the jar is fixed.
      ZipArchiveEntry entry = jarOutStream.createArchiveEntry(yamlDescriptor, ASSEMBLY_DESCRIPTOR_YAML_FILE_NAME);
      jarOutStream.putArchiveEntry(entry);
      try (final InputStream yamlDescriptorInputStream = new BufferedInputStream(Files.newInputStream(yamlDescriptor.toPath()))) {
        IOUtils.copy(yamlDescriptorInputStream, jarOutStream);
      }
      jarOutStream.closeArchiveEntry();
      // finish writes the jar's central directory before the try-with-resources close.
      jarOutStream.finish();
    }
  }

}
