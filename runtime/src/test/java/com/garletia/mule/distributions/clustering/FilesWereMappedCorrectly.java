/*
 * Loads every sample file bundled under the test resources into a map keyed by file name, then
 * acts as a Mule test probe over an output folder. Each isSatisfied call lists the folder, maps
 * each output name to a sample name, normalises line endings and compares contents. Files with no
 * sample or different content go into a list that describeFailure reports, so describeFailure
 * reflects the most recent isSatisfied call.
 */
package com.garletia.mule.distributions.clustering;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.mule.runtime.core.api.util.FileUtils;
import org.mule.tck.probe.Probe;

public class FilesWereMappedCorrectly implements Probe {
  /**
   * Resolved against the classpath through getResourcePath; every file directly inside this folder
   * becomes an expected sample.
   */
  private static final String OUT_FILES_SAMPLES_FOLDER_NAME = "resources/clustering/dataweave/outFilesSamples";
  private File outputDir;
  private List<File> filesThatWereMappedIncorrectly = new LinkedList<>();
  private Map<String, String> contentExpectedOfMappedFiles = new HashMap<>();

  public FilesWereMappedCorrectly(File outputDir) throws IOException {
    // Fails fast here, because listFiles on a non-directory returns null and every later poll
    // would fail on it.
    if (!outputDir.isDirectory()) {
      throw new IllegalArgumentException("Parameter [outputDir] should be directory: " + outputDir.getAbsolutePath());
    }
    this.outputDir = outputDir;
    final File outSamplesFolder =
        new File(FileUtils.getResourcePath(OUT_FILES_SAMPLES_FOLDER_NAME, getClass()));
    for (File fileSample : outSamplesFolder.listFiles()) {
      this.contentExpectedOfMappedFiles.put(fileSample.getName(), org.apache.commons.io.FileUtils.readFileToString(fileSample));
    }
  }

  @Override
  public boolean isSatisfied() {
    return this.checkThatAllTheFilesWereMappedCorrectly(this.outputDir);
  }

  @Override
  public String describeFailure() {
    String failureDescription = "There were problems checking these files  with the ExpectedMappedFiles: \n";
    for (File fileMappedIncorrectly : this.filesThatWereMappedIncorrectly) {
      failureDescription = failureDescription.concat("\t" + fileMappedIncorrectly.getName() + "\n");
    }
    return failureDescription;
  }

  private boolean checkThatAllTheFilesWereMappedCorrectly(File folderOut) {
    this.filesThatWereMappedIncorrectly.clear();
    for (File fileMapped : folderOut.listFiles()) {
      // The first run of a digit, any character, "xm" and optional "l"s is replaced, so
      // "result3.xml" becomes "result.xml" and is compared with the sample of that name; a name
      // without a digit is left unchanged.
      final String fileMappedNameWithoutFileNumber = fileMapped.getName().replaceFirst("[0-9].xml*", ".xml");
      final String expectedSample = this.contentExpectedOfMappedFiles.get(fileMappedNameWithoutFileNumber);
      // CRLF is folded to LF on both sides, so files written on different platforms still compare
      // equal. A missing sample stays null and counts as a mismatch.
      final String contentExpected = expectedSample == null ? null : expectedSample.replace("\r\n", "\n");
      final String contentOfFileMapped = this.getContentOfFileMapped(fileMapped).replace("\r\n", "\n");
      if (contentExpected == null || !contentExpected.equals(contentOfFileMapped)) {
        // The list is rebuilt on each poll, so only files that fail the latest poll are
        // reported; each file is listed once per poll.
        this.filesThatWereMappedIncorrectly.add(fileMapped);
      }
    }
    return this.filesThatWereMappedIncorrectly.isEmpty();
  }

  private String getContentOfFileMapped(File fileMapped) {
    String contentOfFileMapped;
    try {
      contentOfFileMapped = org.apache.commons.io.FileUtils.readFileToString(fileMapped);
    } catch (IOException e) {
      //We throw RuntimeExceptions to stop the test if we have an exception here.
      throw new RuntimeException(e);
    }
    return contentOfFileMapped;
  }

}
