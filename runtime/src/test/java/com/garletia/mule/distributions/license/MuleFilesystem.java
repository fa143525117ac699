package com.garletia.mule.distributions.license;

import static com.garletia.licm.pref.MulePropertySetPreferences.PROPERTY_SET_XML_FILENAME;

import java.io.File;

/**
 * Where a runtime installation keeps its license files: the installed license key and the trial marker, both in
 * its conf folder.
 */
public class MuleFilesystem {

  /**
   * File name of the trial marker, kept in conf beside the license file.
   */
  private static final String LIC_PLACEHOLDER = ".lic-mule";

  private final File confFolder;

  /**
   * Only builds paths; nothing is checked or created on disk.
   */
  public MuleFilesystem(String muleHome) {
    this.confFolder = new File(muleHome, "conf");
  }

  public File getLicense() {
    return new File(confFolder, PROPERTY_SET_XML_FILENAME);
  }

  public File getLicPlaceholder() {
    return new File(confFolder, LIC_PLACEHOLDER);
  }
}
