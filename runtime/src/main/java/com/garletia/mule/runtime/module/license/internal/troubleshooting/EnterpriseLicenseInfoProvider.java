/*
 * Reads and validates the enterprise license key through the license management library and
 * converts the outcome into a troubleshooting LicenseInfo. getLicense first checks a system
 * property to decide whether to redact details. It then reads the key with a swapped context
 * classloader and maps the key's flags, expiration date, contact and features into the record. Key
 * exceptions and runtime exceptions are logged and returned as an invalid LicenseInfo rather than
 * propagated, so the returned Optional is never empty.
 */
package com.garletia.mule.runtime.module.license.internal.troubleshooting;

import com.garletia.licm.EnterpriseLicenseKey;
import com.garletia.licm.LicenseKeyException;
import com.garletia.licm.LicenseManagementFactory;
import com.garletia.licm.LicenseManager;
import com.garletia.licm.feature.Feature;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.module.troubleshooting.api.license.LicenseInfo;
import org.mule.runtime.module.troubleshooting.api.license.LicenseInfoProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposes the Mule Enterprise license ({@code mule-ee}) as {@link LicenseInfo}.
 * <p>
 * In managed deployments (CloudHub organization id set) evaluation flag, license file and contact details are omitted, and
 * validation errors are reported with a generic message.
 * </p>
 */
public class EnterpriseLicenseInfoProvider implements LicenseInfoProvider {

  private static final Logger LOGGER = LoggerFactory.getLogger(EnterpriseLicenseInfoProvider.class);

  private static final String CLOUDHUB_ORG_ID_PROPERTY = "csorganization.id";
  private static final String MANAGED_VALIDATION_ERROR = "License validation failed; see runtime log for details.";

  @Override
  public Optional<LicenseInfo> getLicense() {
    // Computed before the try so that both catch branches can use it to pick the generic message.
    boolean managed = isManagedDeployment();
    try {
      EnterpriseLicenseKey key = readLicenseKey();
      return Optional.of(toLicenseInfo(key, managed));
    } catch (LicenseKeyException e) {
      LOGGER.warn("Enterprise license validation failed", e);
      String message = managed ? MANAGED_VALIDATION_ERROR : safeMessage(e);
      return Optional.of(invalid(message));
    } catch (RuntimeException e) {
      LOGGER.warn("Unexpected error reading Enterprise license info", e);
      String message = managed ? MANAGED_VALIDATION_ERROR : safeMessage(e);
      return Optional.of(invalid(message));
    }
  }

  private static String safeMessage(Throwable t) {
    String msg = t.getMessage();
    // Falls back to the exception's simple class name when getMessage returns null, so a
    // message-less NullPointerException is reported as "NullPointerException" and the message is
    // never null.
    return msg != null ? msg : t.getClass().getSimpleName();
  }

  private static EnterpriseLicenseKey readLicenseKey() throws LicenseKeyException {
    // Run the license lookup with the license management library's classloader as context classloader,
    // restoring the original one afterwards.
    final ClassLoader original = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(LicenseManagementFactory.class.getClassLoader());
    try {
      final LicenseManager licenseManager = LicenseManagementFactory.getInstance().createLicenseManager("mule-ee");
      return licenseManager.validate("mule-ee");
    } finally {
      // Placed in finally so the calling thread gets its context classloader back even when
      // validate throws.
      Thread.currentThread().setContextClassLoader(original);
    }
  }

  private static boolean isManagedDeployment() {
    // An absent, empty or whitespace-only property means not managed; any other value turns
    // redaction on.
    return StringUtils.isNotBlank(System.getProperty(CLOUDHUB_ORG_ID_PROPERTY));
  }

  private static LicenseInfo invalid(String message) {
    // Only the validity flag and message are set; every other field is null.
    return new LicenseInfo(false, message, null, null, null, null, null);
  }

  private static LicenseInfo toLicenseInfo(EnterpriseLicenseKey key, boolean managed) {
    Boolean evaluation = managed ? null : key.isEvaluation();
    // Unlike the evaluation flag, file and contact, the expiration date is kept even in managed
    // mode.
    Instant expirationDate = toInstant(key.getExpirationDate());
    String licenseFile = managed ? null : key.getLicenseKeyFile();
    LicenseInfo.Contact contact = managed ? null : toContact(key);
    List<LicenseInfo.Entitlement> entitlements = toEntitlements(key);
    return new LicenseInfo(true, null, evaluation, expirationDate, licenseFile, contact, entitlements);
  }

  private static LicenseInfo.Contact toContact(EnterpriseLicenseKey key) {
    return new LicenseInfo.Contact(key.getContactName(), key.getContactEmailAddress(), key.getContactTelephone(),
                                   key.getContactCompany(), key.getContactCountry());
  }

  private static List<LicenseInfo.Entitlement> toEntitlements(EnterpriseLicenseKey key) {
    if (key.getFeatures() == null || !key.getFeatures().hasFeatures()) {
      // Returns null rather than an empty list to mean no entitlements, and the same rule is
      // applied after the loop.
      return null;
    }
    final List<LicenseInfo.Entitlement> result = new ArrayList<>();
    for (Object featureObj : key.getFeatures().getFeatures()) {
      // The feature collection is untyped, so each element is cast; a non-Feature element throws
      // ClassCastException, which getLicense catches as a RuntimeException.
      Feature feature = (Feature) featureObj;
      result.add(new LicenseInfo.Entitlement(feature.getId(), feature.getName()));
    }
    return result.isEmpty() ? null : result;
  }

  private static Instant toInstant(Date date) {
    return date != null ? date.toInstant() : null;
  }
}
