// Stand-in for the runtime host's troubleshooting view of the runtime license.
package org.mule.runtime.module.troubleshooting.api.license;

import java.time.Instant;
import java.util.List;

public record LicenseInfo(boolean valid, String message, Boolean evaluation, Instant expirationDate, String licenseFile,
                          Contact contact, List<Entitlement> entitlements) {

  public record Contact(String name, String emailAddress, String telephone, String company, String country) {
  }

  public record Entitlement(String id, String name) {
  }
}
