// Stand-in for the older-generation host's org.mule.api.security.tls.TlsConfiguration: called members only.
package org.mule.api.security.tls;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.mule.api.lifecycle.CreateException;
import org.mule.config.i18n.MessageFactory;

/**
 * TLS settings: key store (server side), client key store, trust store. initialise() loads the stores
 * (from the file system or the class path) and builds the SSL context the socket factories come from;
 * settings left unset are read from system properties NAMESPACE.ssl.keyStore, .keyStorePassword,
 * .trustStore and .trustStorePassword.
 */
public class TlsConfiguration {
    private String keyStore, keyStorePassword, keyPassword, keyAlias, keyStoreType = KeyStore.getDefaultType();
    private String clientKeyStore, clientKeyStorePassword, clientKeyStoreType = KeyStore.getDefaultType();
    private String trustStore, trustStorePassword, trustStoreType = KeyStore.getDefaultType();
    private String keyManagerAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
    private String trustManagerAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
    private String sslType = "TLS";
    private boolean explicitTrustStoreOnly, requireClientAuthentication;
    private KeyManagerFactory keyManagerFactory;
    private TrustManagerFactory trustManagerFactory;
    private SSLContext sslContext;

    public TlsConfiguration(String defaultKeyStore) { this.keyStore = defaultKeyStore; }

    /** anon: no key store of our own (client only). */
    public void initialise(boolean anon, String namespace) throws CreateException {
        try {
            String ns = namespace == null ? "" : namespace + ".ssl.";
            if (keyStore == null) keyStore = System.getProperty(ns + "keyStore");
            if (keyStorePassword == null) keyStorePassword = System.getProperty(ns + "keyStorePassword");
            if (trustStore == null) trustStore = System.getProperty(ns + "trustStore");
            if (trustStorePassword == null) trustStorePassword = System.getProperty(ns + "trustStorePassword");
            if (!anon && keyStore != null) {
                KeyStore ks = load(keyStore, keyStoreType, keyStorePassword);
                keyManagerFactory = KeyManagerFactory.getInstance(keyManagerAlgorithm);
                char[] pw = (keyPassword != null ? keyPassword : keyStorePassword).toCharArray();
                keyManagerFactory.init(ks, pw);
            } else if (clientKeyStore != null) {
                KeyStore ks = load(clientKeyStore, clientKeyStoreType, clientKeyStorePassword);
                keyManagerFactory = KeyManagerFactory.getInstance(keyManagerAlgorithm);
                keyManagerFactory.init(ks, clientKeyStorePassword == null ? null : clientKeyStorePassword.toCharArray());
            }
            if (trustManagerFactory == null && (trustStore != null || explicitTrustStoreOnly)) {
                trustManagerFactory = TrustManagerFactory.getInstance(trustManagerAlgorithm);
                trustManagerFactory.init(trustStore == null ? null : load(trustStore, trustStoreType, trustStorePassword));
            }
            sslContext = SSLContext.getInstance(sslType);
            sslContext.init(keyManagerFactory == null ? null : keyManagerFactory.getKeyManagers(),
                    trustManagerFactory == null ? null : trustManagerFactory.getTrustManagers(), null);
        } catch (GeneralSecurityException | IOException e) {
            throw new CreateException(MessageFactory.createStaticMessage("TLS configuration failed: " + e.getMessage()), this);
        }
    }

    private static KeyStore load(String location, String type, String password) throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance(type);
        InputStream in = TlsConfiguration.class.getClassLoader().getResourceAsStream(location);
        try (InputStream s = in != null ? in : new FileInputStream(location)) {
            ks.load(s, password == null ? null : password.toCharArray());
        }
        return ks;
    }

    public SSLSocketFactory getSocketFactory() throws GeneralSecurityException {
        if (sslContext == null) throw new GeneralSecurityException("TLS configuration not initialised");
        return sslContext.getSocketFactory();
    }

    public SSLServerSocketFactory getServerSocketFactory() throws GeneralSecurityException {
        if (sslContext == null) throw new GeneralSecurityException("TLS configuration not initialised");
        return sslContext.getServerSocketFactory();
    }

    public String getClientKeyStore() { return clientKeyStore; }
    public void setClientKeyStore(String clientKeyStore) throws IOException { this.clientKeyStore = clientKeyStore; }
    public String getClientKeyStorePassword() { return clientKeyStorePassword; }
    public void setClientKeyStorePassword(String p) { this.clientKeyStorePassword = p; }
    public String getClientKeyStoreType() { return clientKeyStoreType; }
    public void setClientKeyStoreType(String t) { this.clientKeyStoreType = t; }
    public String getKeyManagerAlgorithm() { return keyManagerAlgorithm; }
    public void setKeyManagerAlgorithm(String a) { this.keyManagerAlgorithm = a; }
    public KeyManagerFactory getKeyManagerFactory() { return keyManagerFactory; }
    public String getKeyPassword() { return keyPassword; }
    public void setKeyPassword(String keyPassword) { this.keyPassword = keyPassword; }
    public String getKeyAlias() { return keyAlias; }
    public void setKeyAlias(String keyAlias) { this.keyAlias = keyAlias; }
    public String getKeyStore() { return keyStore; }
    /**
     * Stores the name as given; the host resolves it to a resource path here.
     */
    public void setKeyStore(String keyStore) throws IOException { this.keyStore = keyStore; }
    public String getKeyStoreType() { return keyStoreType; }
    public void setKeyStoreType(String t) { this.keyStoreType = t; }
    public String getSslType() { return sslType; }
    public void setSslType(String sslType) { this.sslType = sslType; }
    public String getKeyStorePassword() { return keyStorePassword; }
    public void setKeyStorePassword(String p) { this.keyStorePassword = p; }
    public String getTrustManagerAlgorithm() { return trustManagerAlgorithm; }
    public void setTrustManagerAlgorithm(String a) { this.trustManagerAlgorithm = a; }
    public TrustManagerFactory getTrustManagerFactory() { return trustManagerFactory; }
    public void setTrustManagerFactory(TrustManagerFactory f) { this.trustManagerFactory = f; }
    public String getTrustStore() { return trustStore; }
    public void setTrustStore(String trustStore) throws IOException { this.trustStore = trustStore; }
    public String getTrustStorePassword() { return trustStorePassword; }
    public void setTrustStorePassword(String p) { this.trustStorePassword = p; }
    public String getTrustStoreType() { return trustStoreType; }
    public void setTrustStoreType(String t) { this.trustStoreType = t; }
    public boolean isExplicitTrustStoreOnly() { return explicitTrustStoreOnly; }
    public void setExplicitTrustStoreOnly(boolean b) { this.explicitTrustStoreOnly = b; }
    public boolean isRequireClientAuthentication() { return requireClientAuthentication; }
    public void setRequireClientAuthentication(boolean b) { this.requireClientAuthentication = b; }
}
