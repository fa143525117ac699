package com.garletia.licm.impl;

import com.garletia.licm.EnterpriseLicenseKey;
import com.garletia.licm.EnterpriseLicenseKeyRequest;
import com.garletia.licm.LicenseHelper;
import com.garletia.licm.LicenseKeyException;
import com.garletia.licm.feature.DefaultFeatureSet;
import com.garletia.licm.feature.Feature;
import com.garletia.licm.pref.MulePropertySetPreferences;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.DefaultLicenseParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.NoLicenseInstalledException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

/**
 * {@link LicenseHelper} on TrueLicense for one licensing subject and key name.
 * <p>
 * Installed certificates are kept in {@link MulePropertySetPreferences} under the key name. Certificates are
 * checked against the public key store {@code licm/<key name>.keystore}, whose alias and passwords are read from
 * {@code licm/<key name>.properties} ({@code alias}, {@code storePwd}, {@code cipherPwd}); both are resources of
 * the licm jar itself, shipped with the product's public keys (the rest of the class path is not searched).
 */
public class TrueLicenseHelper implements LicenseHelper {

  /**
   * Formatted with the key name, e.g. "com.garletia.licm" gives "licm/com.garletia.licm.keystore"
   * and "licm/com.garletia.licm.properties".
   */
  private static final String KEYSTORE_RESOURCE = "licm/%s.keystore";
  private static final String PARAMETERS_RESOURCE = "licm/%s.properties";

  /**
   * These are the keys of the certificate's extra map. toExtra writes them and toLicenseKey reads
   * them, so renaming one makes certificates already issued lose that field.
   */
  static final String EVALUATION = "evaluation";
  static final String CONTACT_NAME = "contactName";
  static final String CONTACT_EMAIL_ADDRESS = "contactEmailAddress";
  static final String CONTACT_TELEPHONE = "contactTelephone";
  static final String CONTACT_COMPANY = "contactCompany";
  static final String CONTACT_COUNTRY = "contactCountry";
  static final String FEATURES = "features";

  private final String licenseSubject;
  private final String licmKey;
  private final boolean fips;
  private final Preferences preferences;
  private final DefaultLicenseParam licenseParam;

  public TrueLicenseHelper(String licenseSubject, String licmKey, boolean isFips) {
    this.licenseSubject = licenseSubject;
    this.licmKey = licmKey;
    this.fips = isFips;
    // There is one preferences node per key name, so helpers for different key names keep separate
    // installed certificates in the shared file.
    this.preferences = new MulePropertySetPreferences(licmKey);
    PublicKeyStoreParam keyStoreParam = new PublicKeyStoreParam(licmKey);
    // Looked up only when TrueLicense asks for it, from the same parameters resource as the key
    // store.
    CipherParam cipherParam = () -> keyStoreParam.parameters().getProperty("cipherPwd");
    this.licenseParam = new DefaultLicenseParam(licenseSubject, preferences, keyStoreParam, cipherParam);
  }

  /**
   * Created for each operation: creating it reads the key store parameters, which fails when they are missing.
   */
  private LicenseManager licenseManager() {
    return new LicenseManager(licenseParam);
  }

  public String getLicenseSubject() {
    return licenseSubject;
  }

  public String getLicmKey() {
    return licmKey;
  }

  public boolean isFips() {
    return fips;
  }

  /**
   * @return whether a license certificate is installed for this key name.
   */
  public boolean islicenseNotNull() {
    // Any entry stored under this node counts as installed; the certificate itself is not checked
    // here.
    try {
      return preferences.keys().length > 0;
    } catch (BackingStoreException e) {
      // An unreadable store counts as no license installed.
      return false;
    }
  }

  @Override
  public EnterpriseLicenseKey createLicenseKey(EnterpriseLicenseKeyRequest request) throws LicenseKeyException {
    LicenseContent content = new LicenseContent();
    content.setSubject(licenseSubject);
    // Holder and issuer are X.500 names. A contact name with characters special to X.500 can make
    // the principal constructor throw IllegalArgumentException, and that is outside the try below.
    content.setHolder(new X500Principal("CN=" + request.getContactName()));
    content.setIssuer(new X500Principal("CN=" + licenseSubject));
    content.setIssued(new Date());
    content.setNotAfter(request.getExpirationDate());
    content.setConsumerType("User");
    content.setConsumerAmount(1);
    content.setInfo(request.getProduct());
    content.setExtra(toExtra(request));
    // Written relative to the working directory, e.g. product "mule-ee" gives "mule-ee.lic".
    File licenseKeyFile = new File(request.getProduct() + ".lic");
    try {
      licenseManager().store(content, licenseKeyFile);
    } catch (Exception e) {
      throw new LicenseKeyException("Couldn't create license key: " + e.getMessage(), e);
    }
    // The returned key is built from the content just stored, not from the request, so it holds
    // only what toExtra put in.
    MuleLicenseKey key = toLicenseKey(content);
    key.setLicenseKeyFile(licenseKeyFile.getAbsolutePath());
    return key;
  }

  @Override
  public void installLicenseKey(EnterpriseLicenseKey lic) throws LicenseKeyException {
    try {
      // TrueLicense keeps the installed certificate in the preferences given to the license
      // parameters, i.e. this helper's node.
      licenseManager().install(new File(lic.getLicenseKeyFile()));
    } catch (Exception e) {
      throw new InvalidLicenseKeyException(e.getMessage(), e);
    }
  }

  @Override
  public void unInstallLicenseKey() throws LicenseKeyException {
    try {
      // Clears only this key name's entries; other nodes in the shared file stay. Each removed
      // entry rewrites the file.
      preferences.clear();
    } catch (BackingStoreException | RuntimeException e) {
      // RuntimeException is caught too because removeSpi reports a failed file write as
      // IllegalStateException.
      throw new LicenseKeyException(e);
    }
  }

  @Override
  public EnterpriseLicenseKey validateLicenseKey(String type) throws InvalidLicenseKeyException {
    // Checked first so that a missing key gives TrueLicense's no-license message instead of a
    // verification failure.
    if (!islicenseNotNull()) {
      throw new InvalidLicenseKeyException(new NoLicenseInstalledException(licenseSubject).getLocalizedMessage());
    }
    try {
      return toLicenseKey(licenseManager().verify());
    } catch (Exception e) {
      throw new InvalidLicenseKeyException(e.getLocalizedMessage(), e);
    }
  }

  @Override
  public EnterpriseLicenseKey verifyLicenseKey(String type, File licenseFile) throws InvalidLicenseKeyException {
    try {
      // Verifies the file's bytes without installing them; the installed certificate is left as it
      // is.
      MuleLicenseKey key = toLicenseKey(licenseManager().verify(Files.readAllBytes(licenseFile.toPath())));
      key.setLicenseKeyFile(licenseFile.getAbsolutePath());
      return key;
    } catch (Exception e) {
      throw new InvalidLicenseKeyException(e.getLocalizedMessage(), e);
    }
  }

  /**
   * Expiry and product are not stored here. Null contact fields become null map values.
   */
  private static Map<String, String> toExtra(EnterpriseLicenseKey key) {
    Map<String, String> extra = new HashMap<>();
    extra.put(EVALUATION, String.valueOf(key.isEvaluation()));
    extra.put(CONTACT_NAME, key.getContactName());
    extra.put(CONTACT_EMAIL_ADDRESS, key.getContactEmailAddress());
    extra.put(CONTACT_TELEPHONE, key.getContactTelephone());
    extra.put(CONTACT_COMPANY, key.getContactCompany());
    extra.put(CONTACT_COUNTRY, key.getContactCountry());
    if (key.getFeatures() != null) {
      // Each feature is written as id=name, joined by commas, e.g. "a=Alpha,b=Beta". A comma in an
      // id or name, or '=' in an id, splits differently when read back.
      extra.put(FEATURES, key.getFeatures().getFeatures().stream().map(f -> f.getId() + "=" + f.getName())
          .collect(Collectors.joining(",")));
    }
    return extra;
  }

  private static MuleLicenseKey toLicenseKey(LicenseContent content) {
    MuleLicenseKey key = new MuleLicenseKey();
    key.setExpirationDate(content.getNotAfter());
    // A certificate whose extra is not a map yields a key with only the expiry set and the default
    // empty feature set.
    if (content.getExtra() instanceof Map<?, ?> extra) {
      // A missing flag becomes "null", which parses to false.
      key.setEvaluation(Boolean.parseBoolean(String.valueOf(extra.get(EVALUATION))));
      key.setContactName((String) extra.get(CONTACT_NAME));
      key.setContactEmailAddress((String) extra.get(CONTACT_EMAIL_ADDRESS));
      key.setContactTelephone((String) extra.get(CONTACT_TELEPHONE));
      key.setContactCompany((String) extra.get(CONTACT_COMPANY));
      key.setContactCountry((String) extra.get(CONTACT_COUNTRY));
      DefaultFeatureSet features = new DefaultFeatureSet();
      String featureList = (String) extra.get(FEATURES);
      if (featureList != null && !featureList.isEmpty()) {
        for (String feature : featureList.split(",")) {
          // The split is at the first '=' only, so names may contain '='. An entry without '='
          // uses its id as its name.
          String[] idAndName = feature.split("=", 2);
          features.addFeature(new Feature(idAndName[0], idAndName.length > 1 ? idAndName[1] : idAndName[0]));
        }
      }
      key.setFeatures(features);
    }
    return key;
  }

  /**
   * Public key store and cipher parameters of one key name, read from the class path when first needed.
   */
  private static final class PublicKeyStoreParam implements KeyStoreParam {

    private final String licmKey;
    private Properties parameters;

    PublicKeyStoreParam(String licmKey) {
      this.licmKey = licmKey;
    }

    /**
     * A resource of the licm module's own jar (or classes folder), never one from elsewhere on the class path;
     * null when the jar has none.
     */
    private static InputStream ownResource(String resource) throws IOException {
      // The code source location is this class's jar or classes folder.
      URL ownJar = TrueLicenseHelper.class.getProtectionDomain().getCodeSource().getLocation();
      // With a null parent, only the boot class path is searched besides this URL, so a resource
      // of the same name elsewhere on the class path is not found.
      try (URLClassLoader own = new URLClassLoader(new URL[] {ownJar}, null);
          InputStream in = own.getResourceAsStream(resource)) {
        // Copied into memory so the stream stays readable after the class loader is closed.
        return in == null ? null : new ByteArrayInputStream(in.readAllBytes());
      }
    }

    /**
     * Loaded once and cached. A failure is not cached, so a later call tries again.
     */
    private synchronized Properties parameters() {
      if (parameters == null) {
        Properties loaded = new Properties();
        String resource = String.format(PARAMETERS_RESOURCE, licmKey);
        try (InputStream in = ownResource(resource)) {
          if (in == null) {
            throw new IllegalStateException("License verification parameters " + resource + " not found");
          }
          loaded.load(in);
        } catch (IOException e) {
          throw new IllegalStateException("License verification parameters " + resource + " not readable", e);
        }
        parameters = loaded;
      }
      return parameters;
    }

    @Override
    public InputStream getStream() throws IOException {
      String resource = String.format(KEYSTORE_RESOURCE, licmKey);
      InputStream in = ownResource(resource);
      if (in == null) {
        throw new FileNotFoundException("Public key store " + resource + " not found");
      }
      return in;
    }

    @Override
    public String getAlias() {
      // Without an alias property, the key name itself is the alias.
      return parameters().getProperty("alias", licmKey);
    }

    @Override
    public String getStorePwd() {
      return parameters().getProperty("storePwd");
    }

    @Override
    public String getKeyPwd() {
      // Public key stores only: the private key password is never given.
      return null;
    }

    @Override
    public boolean equals(Object obj) {
      // Equal by key name alone.
      return obj instanceof PublicKeyStoreParam other && licmKey.equals(other.licmKey);
    }

    @Override
    public int hashCode() {
      return licmKey.hashCode();
    }
  }
}
