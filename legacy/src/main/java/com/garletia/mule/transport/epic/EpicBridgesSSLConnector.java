/*
 * HL7 connector over TLS. One TlsConfiguration holds every key store, trust store and algorithm
 * setting; the getters and setters delegate straight to it, and both socket factories are built on
 * that same object in the constructor. doInitialise initialises the TLS settings first, then runs
 * the parent's license check and TCP setup. Each server socket gets the client-authentication
 * requirement applied when it is created, so settings must be in place before initialisation and
 * socket creation.
 */
package com.garletia.mule.transport.epic;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.mule.api.MuleContext;
import org.mule.api.lifecycle.CreateException;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.security.TlsDirectKeyStore;
import org.mule.api.security.TlsDirectTrustStore;
import org.mule.api.security.TlsIndirectKeyStore;
import org.mule.api.security.tls.TlsConfiguration;
import org.mule.transport.ssl.SslServerSocketFactory;
import org.mule.transport.ssl.SslSocketFactory;

public class EpicBridgesSSLConnector extends EpicBridgesConnector implements TlsDirectKeyStore, TlsIndirectKeyStore,
		TlsDirectTrustStore
{

	/**
	 * Single source of TLS settings, shared with both socket factories.
	 */
	private TlsConfiguration tls = new TlsConfiguration(null);

	/**
	 * Default of 30 * 1000 = 30000, exposed only through its getter and setter.
	 */
	private long
			sslHandshakeTimeout = 30 * 1000;

	public EpicBridgesSSLConnector(MuleContext context)
	{
		super(context);
		
		// Both factories receive this same tls instance, not a copy of its values.
		setSocketFactory(new SslSocketFactory(this.tls));
		setServerSocketFactory(new SslServerSocketFactory(this.tls));
		this.setValidateConnections(false);
	}

	@Override
	protected ServerSocket getServerSocket(URI uri) throws IOException {
		// The cast relies on the SSL server socket factory set in the constructor; requiring
		// client auth makes the handshake fail for clients without a certificate.
		SSLServerSocket serverSocket = (SSLServerSocket) super.getServerSocket(uri);
		serverSocket.setNeedClientAuth(isRequireClientAuthentication());
		return serverSocket;
	}
	
	@Override
	protected void doInitialise() throws InitialisationException {
		try {
			// The first argument is true exactly when no key store has been set; TLS is prepared
			// before the parent's setup, which uses the sockets built on it.
			this.tls.initialise(null == getKeyStore(), "javax.net");
		} catch (CreateException e) {
			// CreateException from the TLS setup becomes an initialisation failure of this
			// connector.
			throw new InitialisationException(e, this);
		}

		super.doInitialise();
	}

	public String getClientKeyStore()
	{
		return this.tls.getClientKeyStore();
	}

	/**
	 * Store setters can throw IOException, which is passed on to the caller.
	 */
	public void setClientKeyStore(String clientKeyStore) throws IOException
	{
		this.tls.setClientKeyStore(clientKeyStore);
	}

	public String getClientKeyStorePassword()
	{
		return this.tls.getClientKeyStorePassword();
	}

	public void setClientKeyStorePassword(String clientKeyStorePassword)
	{
		this.tls.setClientKeyStorePassword(clientKeyStorePassword);
	}

	public String getClientKeyStoreType()
	{
		return this.tls.getClientKeyStoreType();
	}

	public void setClientKeyStoreType(String clientKeyStoreType)
	{
		this.tls.setClientKeyStoreType(clientKeyStoreType);
	}

	public String getKeyManagerAlgorithm()
	{
		return this.tls.getKeyManagerAlgorithm();
	}

	public void setKeyManagerAlgorithm(String keyManagerAlgorithm)
	{
		this.tls.setKeyManagerAlgorithm(keyManagerAlgorithm);
	}

	public KeyManagerFactory getKeyManagerFactory()
	{
		return this.tls.getKeyManagerFactory();
	}

	/**
	 * Key password and alias go to the same tls object as the store settings above.
	 */
	public String getKeyPassword()
	{
		return this.tls.getKeyPassword();
	}

	public void setKeyPassword(String keyPassword)
	{
		this.tls.setKeyPassword(keyPassword);
	}

	public String getKeyAlias()
	{
		return this.tls.getKeyAlias();
	}

	public void setKeyAlias(String keyAlias)
	{
		this.tls.setKeyAlias(keyAlias);
	}

	public String getKeyStore()
	{
		return this.tls.getKeyStore();
	}

	public void setKeyStore(String keyStore) throws IOException
	{
		this.tls.setKeyStore(keyStore);
	}

	public String getKeyStoreType()
	{
		return this.tls.getKeyStoreType();
	}

	public void setKeyStoreType(String keystoreType)
	{
		this.tls.setKeyStoreType(keystoreType);
	}

	public String getSslType()
	{
		return this.tls.getSslType();
	}

	public void setSslType(String sslType)
	{
		this.tls.setSslType(sslType);
	}

	public String getKeyStorePassword()
	{
		return this.tls.getKeyStorePassword();
	}

	public void setKeyStorePassword(final String storePassword)
	{
		this.tls.setKeyStorePassword(storePassword);
	}

	public String getTrustManagerAlgorithm()
	{
		return this.tls.getTrustManagerAlgorithm();
	}

	public void setTrustManagerAlgorithm(String trustManagerAlgorithm)
	{
		this.tls.setTrustManagerAlgorithm(trustManagerAlgorithm);
	}

	public TrustManagerFactory getTrustManagerFactory()
	{
		return this.tls.getTrustManagerFactory();
	}

	/**
	 * Setting a factory directly goes to tls alongside the algorithm and store properties.
	 */
	public void setTrustManagerFactory(TrustManagerFactory trustManagerFactory)
	{
		this.tls.setTrustManagerFactory(trustManagerFactory);
	}

	public String getTrustStore()
	{
		return this.tls.getTrustStore();
	}

	public void setTrustStore(String trustStore) throws IOException
	{
		this.tls.setTrustStore(trustStore);
	}

	public String getTrustStorePassword()
	{
		return this.tls.getTrustStorePassword();
	}

	public void setTrustStorePassword(String trustStorePassword)
	{
		this.tls.setTrustStorePassword(trustStorePassword);
	}

	public String getTrustStoreType()
	{
		return this.tls.getTrustStoreType();
	}

	public void setTrustStoreType(String trustStoreType)
	{
		this.tls.setTrustStoreType(trustStoreType);
	}

	public boolean isExplicitTrustStoreOnly()
	{
		return this.tls.isExplicitTrustStoreOnly();
	}

	public void setExplicitTrustStoreOnly(boolean explicitTrustStoreOnly)
	{
		this.tls.setExplicitTrustStoreOnly(explicitTrustStoreOnly);
	}

	/**
	 * Read by getServerSocket each time a server socket is created.
	 */
	public boolean isRequireClientAuthentication()
	{
		return this.tls.isRequireClientAuthentication();
	}

	public void setRequireClientAuthentication(boolean requireClientAuthentication)
	{
		this.tls.setRequireClientAuthentication(requireClientAuthentication);
	}

	public long getSslHandshakeTimeout()
	{
		return this.sslHandshakeTimeout;
	}

	public void setSslHandshakeTimeout(long sslHandshakeTimeout)
	{
		this.sslHandshakeTimeout = sslHandshakeTimeout;
	}

	/**
	 * Built from the current tls settings; may throw GeneralSecurityException.
	 */
	public SSLSocketFactory getSslSocketFactory() throws GeneralSecurityException
	{
		return this.tls.getSocketFactory();
	}
}
