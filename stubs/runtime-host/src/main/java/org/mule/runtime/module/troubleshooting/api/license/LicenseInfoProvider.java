// Stand-in for the runtime host's troubleshooting SPI that reports the runtime license.
package org.mule.runtime.module.troubleshooting.api.license;

import java.util.Optional;

public interface LicenseInfoProvider {

  Optional<LicenseInfo> getLicense();
}
