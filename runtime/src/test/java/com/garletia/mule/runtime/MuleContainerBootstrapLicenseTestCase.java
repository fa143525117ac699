/*
 * Drives MuleContainerBootstrap.bootstrap with a mocked container factory and wrapper, and checks
 * which license-related bootstrap configurer it registers for each command-line form. Each test
 * passes an argument array. getAddedBootstrapConfigurer then inspects every addBootstrapConfigurer
 * call recorded on the wrapper mock and picks out the configurer of the expected type. Tests for
 * commands that take a license file also compare the path the configurer holds against the
 * absolute path of a license copy made before each test. An empty argument array is expected to
 * register the check configurer.
 */
package com.garletia.mule.runtime;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;
import static org.hamcrest.core.IsInstanceOf.instanceOf;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.garletia.mule.runtime.module.reboot.license.AbstractLicenseTestCase;
import com.garletia.mule.runtime.module.reboot.license.LicenseCheckBootstrapConfigurer;
import com.garletia.mule.runtime.module.reboot.license.LicenseInstallBootstrapConfigurer;
import com.garletia.mule.runtime.module.reboot.license.LicenseUninstallBootstrapConfigurer;
import com.garletia.mule.runtime.module.reboot.license.LicenseVerifyBootstrapConfigurer;
import com.garletia.mule.runtime.module.reboot.license.LicenseVerifyDetailsBootstrapConfigurer;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Captor;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mule.runtime.module.boot.internal.BootstrapConfigurer;
import org.mule.runtime.module.boot.internal.MuleContainerFactory;
import org.mule.runtime.module.boot.internal.MuleContainerWrapper;

/**
 * Test verifying {@link MuleContainerBootstrap} behavior executing license commands based on arguments, for
 * {@link AbstractLicenseTestCase#mulelc}.
 */
@ExtendWith(MockitoExtension.class)
class MuleContainerBootstrapLicenseTestCase extends AbstractLicenseTestCase {

  /**
   * Mock that records every configurer the bootstrap adds. The helper reads those recorded calls,
   * so this must be the wrapper passed to each bootstrap call.
   */
  @Mock
  private MuleContainerWrapper containerWrapper;
  @Captor
  private ArgumentCaptor<BootstrapConfigurer> configurerCaptor;

  /**
   * Location of the license copy made by setUpLicenseFile, replaced before every test.
   */
  private File licenseFile;

  @BeforeEach
  public void setUpLicenseFile() throws IOException, URISyntaxException {
    licenseFile = copyLicenseFile(mulelc);
  }

  @Test
  void licenseInstall() {
    MuleContainerBootstrap.bootstrap(mock(MuleContainerFactory.class), containerWrapper,
                                     new String[] {"--installLicense", licenseFile.getAbsolutePath()});

    LicenseInstallBootstrapConfigurer licenseInstallConfigurer =
        getAddedBootstrapConfigurer(LicenseInstallBootstrapConfigurer.class);

    assertThat(licenseInstallConfigurer.getKeyRequestFile().toString(), is(licenseFile.getAbsolutePath()));
  }

  @Test
  void licenseInstallRelative() {
    // Only the bare file name is given, plus a wrapper.working.dir argument naming its folder. The
    // assertion below expects the configurer to hold that name resolved against the folder, which
    // is the same absolute path as in licenseInstall.
    MuleContainerBootstrap.bootstrap(mock(MuleContainerFactory.class), containerWrapper,
                                     new String[] {"--installLicense", licenseFile.getName(),
                                         "wrapper.working.dir=" + licenseFile.getParentFile().getAbsolutePath()});

    LicenseInstallBootstrapConfigurer licenseInstallConfigurer =
        getAddedBootstrapConfigurer(LicenseInstallBootstrapConfigurer.class);

    assertThat(licenseInstallConfigurer.getKeyRequestFile().toString(), is(licenseFile.getAbsolutePath()));
  }

  @Test
  void licenseUninstall() {
    MuleContainerBootstrap.bootstrap(mock(MuleContainerFactory.class), containerWrapper, new String[] {"--unInstallLicense"});

    // There is no further assertion because the helper itself fails with NoSuchElementException
    // when no configurer of this type was added.
    getAddedBootstrapConfigurer(LicenseUninstallBootstrapConfigurer.class);
  }

  @Test
  void licenseVerify() {
    MuleContainerBootstrap.bootstrap(mock(MuleContainerFactory.class), containerWrapper, new String[] {"--verifyLicense"});

    getAddedBootstrapConfigurer(LicenseVerifyBootstrapConfigurer.class);
  }

  @Test
  void licenseVerifyDetails() {
    MuleContainerBootstrap.bootstrap(mock(MuleContainerFactory.class), containerWrapper,
                                     new String[] {"--verifyLicenseDetails", licenseFile.getAbsolutePath()});

    LicenseVerifyDetailsBootstrapConfigurer licenseVerifyDetailsConfigurer =
        getAddedBootstrapConfigurer(LicenseVerifyDetailsBootstrapConfigurer.class);

    assertThat(licenseVerifyDetailsConfigurer.getKeyRequestFile().toString(), is(licenseFile.getAbsolutePath()));
  }

  @Test
  void licenseVerifyDetailsRelative() {
    // Same relative-path case as licenseInstallRelative, but for the verify-details command: the
    // file name is expected to be resolved against the wrapper.working.dir folder.
    MuleContainerBootstrap.bootstrap(mock(MuleContainerFactory.class), containerWrapper,
                                     new String[] {"--verifyLicenseDetails", licenseFile.getName(),
                                         "wrapper.working.dir=" + licenseFile.getParentFile().getAbsolutePath()});

    LicenseVerifyDetailsBootstrapConfigurer licenseVerifyDetailsConfigurer =
        getAddedBootstrapConfigurer(LicenseVerifyDetailsBootstrapConfigurer.class);

    assertThat(licenseVerifyDetailsConfigurer.getKeyRequestFile().toString(), is(licenseFile.getAbsolutePath()));
  }

  @Test
  void licenseCheck() {
    // With no arguments at all, the bootstrap is expected to fall back to registering a license
    // check.
    MuleContainerBootstrap.bootstrap(mock(MuleContainerFactory.class), containerWrapper, new String[] {});

    getAddedBootstrapConfigurer(LicenseCheckBootstrapConfigurer.class);
  }

  private <T extends BootstrapConfigurer> T getAddedBootstrapConfigurer(Class<T> configurerClass) {
    // atLeastOnce lets the bootstrap add several configurers. The captor then holds one entry per
    // call, in call order.
    verify(containerWrapper, atLeastOnce()).addBootstrapConfigurer(configurerCaptor.capture());
    // If more than one configurer of the type was added, findAny returns whichever matching
    // configurer the stream yields. The failure message lists all captured configurers to show
    // what was registered instead.
    BootstrapConfigurer bootstrapConfigurer = configurerCaptor.getAllValues().stream()
        .filter(configurerClass::isInstance)
        .findAny()
        .orElseThrow(() -> new NoSuchElementException("No " + configurerClass.getName()
            + " configured; configured: " + configurerCaptor.getAllValues()));

    assertThat(bootstrapConfigurer, instanceOf(configurerClass));
    // The unchecked cast holds because the filter kept only instances of configurerClass.
    return (T) bootstrapConfigurer;
  }

}
