/*
 * Validates the license once at construction, then answers whether the service registry feature is
 * allowed and remembers the verdict across calls. getInstance lazily creates a shared instance,
 * but the public constructor also permits separate ones. The service registry check passes when a
 * marker file under the mule.home directory exists, or when a system property is set; in the
 * latter case the marker file is created for later calls. clear resets the cached verdict together
 * with the manager and key.
 */
package com.garletia.mule.config.license;

import com.garletia.mule.config.i18n.CoreEEMessages;
import com.garletia.licm.EnterpriseLicenseKey;
import com.garletia.licm.LicenseManagementFactory;
import com.garletia.licm.LicenseManager;

import java.io.File;
import java.io.IOException;

import org.mule.api.MuleRuntimeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MuleLicenseValidator implements LicenseValidator {

    protected static final String SERVICE_REGISTRY_CONNECTION_VERIFIER    = "mule.srstatus";

    protected static final String CONNECTION_FILE_LOCATION = ".mule" + File.separator + "cef.pak";
    protected Logger logger = LoggerFactory.getLogger(getClass());

    private LicenseManager licenseManager;
    private EnterpriseLicenseKey key;

    /**
     * Tri-state cache: null means unchecked, false makes later calls fail at once without touching
     * the file system, and true does not skip the file check.
     */
    private Boolean isServiceRegistryEnabled;
    
    private static MuleLicenseValidator instance;

    public MuleLicenseValidator() {
        try {
            licenseManager = LicenseManagementFactory.getInstance().createLicenseManager("mule-ee");
            key = licenseManager.validate("mule-ee");
        } catch (Exception e) {
            // Any failure while creating or validating, checked or not, becomes a
            // MuleRuntimeException carrying the invalid-license message.
            throw new MuleRuntimeException(CoreEEMessages.invalidLicense(), e);
        }
    }
    
    public synchronized static MuleLicenseValidator getInstance() {
        if (instance == null)
            instance = new MuleLicenseValidator();
    
        return instance;
    }


    public synchronized void validateServiceRegistryLicense() throws LicenseNotValidException{
        try {
            if (isServiceRegistryEnabled != null && !isServiceRegistryEnabled) {
                throw new LicenseNotValidException(CoreEEMessages.serviceRegistryNotEnabledInLicense());
            }

            // If mule.home is unset, string concatenation turns the null into the text "null" at
            // the start of the path.
            final File checkFile = new File(System.getProperty("mule.home") + File.separator + CONNECTION_FILE_LOCATION);
            if (!checkFile.exists()){
                if (System.getProperty(SERVICE_REGISTRY_CONNECTION_VERIFIER) == null) {
                    throw new LicenseNotValidException(CoreEEMessages.serviceRegistryNotEnabledInLicense());
                }
                
                try {
                    if (!checkFile.getParentFile().exists()){
                        checkFile.getParentFile().mkdirs();
                    }

                    // A false result or an IOException is only logged, so the check still passes
                    // when the marker cannot be written.
                    if(!checkFile.createNewFile()){
                        logger.warn("could not create temporary file cef in .mule folder.");
                    }
                } catch (IOException e) {
                    //no worries temporary file
                    logger.warn("could not create temporary file cef in .mule folder.");
                }
            }
            isServiceRegistryEnabled = true;
        } catch (LicenseNotValidException e) {
            // The negative verdict is stored before rethrowing, so it sticks until clear is
            // called.
            isServiceRegistryEnabled = false;
            throw e;
        }
    }

    public void clear(){
        licenseManager = null;
        key = null;
        isServiceRegistryEnabled = null;
    }
}
