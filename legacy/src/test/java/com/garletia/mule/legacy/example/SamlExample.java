package com.garletia.mule.legacy.example;

import com.garletia.mule.legacy.TestHost;
import com.garletia.mule.saml.SAMLAuthenticationAdapter;
import com.garletia.mule.saml.cxf.SAMLVerifyCallback;
import com.garletia.mule.saml.cxf.SAMLVerifyInterceptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.message.MessageImpl;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.components.crypto.CryptoFactory;
import org.apache.ws.security.handler.WSHandlerConstants;
import org.apache.ws.security.handler.WSHandlerResult;
import org.apache.ws.security.saml.SAMLKeyInfo;
import org.apache.ws.security.saml.ext.AssertionWrapper;
import org.apache.ws.security.saml.ext.SAMLCallback;
import org.apache.ws.security.saml.ext.SAMLParms;
import org.apache.ws.security.saml.ext.bean.AuthenticationStatementBean;
import org.apache.ws.security.saml.ext.bean.SubjectBean;
import org.apache.ws.security.saml.ext.builder.SAML2Constants;
import org.mule.DefaultMuleContext;
import org.mule.RequestContext;
import org.mule.api.MuleEvent;
import org.mule.api.security.Authentication;
import org.mule.api.security.SecurityException;
import org.mule.api.security.SecurityProvider;
import org.mule.config.i18n.MessageFactory;

/**
 * The SAML verification's part of the host: test signing keys made at run time with the JDK's keytool (alias "idp",
 * trusted, and "rogue"), a SAML 2 assertion for SUBJECT signed by SIGNER, received as WSS4J hands it on (the
 * security header's results of the SOAP message), and SAMLVerifyInterceptor authenticating it through the
 * application's security manager, whose SAML provider trusts the signature of the interceptor's certificate alias
 * only. With TAMPER the received assertion names another subject than the one signed.
 * Arguments: WORK-DIR SUBJECT SIGNER [TAMPER]
 */
public class SamlExample
{
    public static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception
    {
        File dir = new File(args[0]);
        Crypto crypto = crypto(keyStore(dir));
        String received = signedAssertion(crypto, args[1], args[2]);
        if (args.length > 3)
        {
            received = received.replace(">" + args[1] + "<", ">mallory<");
        }
        try
        {
            System.out.println("accepted: " + verify(crypto, received).getPrincipal());
        }
        catch (RuntimeException e)
        {
            System.out.println("refused: " + e.getClass().getSimpleName() + " " + e.getMessage());
        }
    }

    /** A JKS key store with two test key pairs (idp, rogue), made by the JDK's keytool; reused if present. */
    public static File keyStore(File dir) throws Exception
    {
        File store = new File(dir, "saml-test.jks");
        if (!store.exists())
        {
            dir.mkdirs();
            for (String alias : new String[] {"idp", "rogue"})
            {
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", alias, "-keyalg", "RSA",
                    "-keysize", "2048", "-dname", "CN=" + alias, "-validity", "2", "-storetype", "JKS", "-keystore", store.getAbsolutePath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
                String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (keytool.waitFor() != 0)
                {
                    throw new IllegalStateException("keytool: " + output);
                }
            }
        }
        return store;
    }

    public static Crypto crypto(File keyStore) throws Exception
    {
        Properties properties = new Properties();
        properties.put("org.apache.ws.security.crypto.provider", "org.apache.ws.security.components.crypto.Merlin");
        properties.put("org.apache.ws.security.crypto.merlin.keystore.type", "jks");
        properties.put("org.apache.ws.security.crypto.merlin.keystore.password", PASSWORD);
        properties.put("org.apache.ws.security.crypto.merlin.keystore.file", keyStore.getAbsolutePath());
        return CryptoFactory.getInstance(properties);
    }

    /** A SAML 2 assertion (sender-vouches subject, authentication statement) signed with SIGNER's key, as XML. */
    public static String signedAssertion(Crypto crypto, final String subject, String signer) throws Exception
    {
        SAMLParms parms = new SAMLParms();
        parms.setCallbackHandler(callbacks -> {
            for (Callback callback : callbacks)
            {
                SAMLCallback saml = (SAMLCallback) callback;
                saml.setSamlVersion(org.opensaml.common.SAMLVersion.VERSION_20);
                saml.setIssuer("idp");
                saml.setSubject(new SubjectBean(subject, "idp", SAML2Constants.CONF_SENDER_VOUCHES));
                AuthenticationStatementBean authentication = new AuthenticationStatementBean();
                authentication.setAuthenticationMethod("Password");
                saml.setAuthenticationStatementData(Collections.singletonList(authentication));
            }
        });
        AssertionWrapper assertion = new AssertionWrapper(parms);
        assertion.signAssertion(signer, PASSWORD, crypto, false);
        return assertion.assertionToString();
    }

    /**
     * The received assertion as WSS4J's security-header processing leaves it on the SOAP message, then
     * SAMLVerifyInterceptor on it for an event of an application whose SAML provider trusts "idp".
     */
    public static Authentication verify(final Crypto crypto, String receivedAssertion) throws Exception
    {
        return verify(crypto, receivedAssertion, null);
    }

    /** The same, with the application's verify callback (null for none) handed to the interceptor. */
    public static Authentication verify(final Crypto crypto, String receivedAssertion, SAMLVerifyCallback callback) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        AssertionWrapper assertion = new AssertionWrapper(factory.newDocumentBuilder()
            .parse(new java.io.ByteArrayInputStream(receivedAssertion.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
        SoapMessage message = new SoapMessage(new MessageImpl());
        List<Object> results = new ArrayList<Object>();
        results.add(new WSHandlerResult(null, Collections.singletonList(new WSSecurityEngineResult(WSConstants.ST_SIGNED, assertion))));
        message.put(WSHandlerConstants.RECV_RESULTS, results);

        DefaultMuleContext context = TestHost.context("saml-example");
        context.getSecurityManager().addProvider(new SamlProvider(crypto));
        MuleEvent event = TestHost.event(context, "<soap/>");
        RequestContext.setEvent(event);
        SAMLVerifyInterceptor interceptor = new SAMLVerifyInterceptor();
        interceptor.setCertificateAlias("idp");
        interceptor.setSecurityRealm("example");
        interceptor.setCallback(callback);
        interceptor.handleMessage(message);
        return event.getSession().getSecurityContext().getAuthentication();
    }

    /**
     * The application's SAML security provider: the assertion must be signed, and its signature must verify with the
     * certificate of the interceptor's alias.
     */
    public static class SamlProvider implements SecurityProvider
    {
        private final Crypto crypto;

        public SamlProvider(Crypto crypto)
        {
            this.crypto = crypto;
        }

        public boolean supports(Class<?> authenticationType)
        {
            return SAMLAuthenticationAdapter.class.isAssignableFrom(authenticationType);
        }

        public Authentication authenticate(Authentication authentication) throws SecurityException
        {
            SAMLAuthenticationAdapter saml = (SAMLAuthenticationAdapter) authentication;
            try
            {
                if (!saml.getAssertion().isSigned())
                {
                    throw new WSSecurityException("assertion is not signed");
                }
                org.apache.ws.security.components.crypto.CryptoType type = new org.apache.ws.security.components.crypto.CryptoType(
                    org.apache.ws.security.components.crypto.CryptoType.TYPE.ALIAS);
                type.setAlias(saml.getCertificateAlias());
                X509Certificate[] certificates = crypto.getX509Certificates(type);
                saml.getAssertion().verifySignature(new SAMLKeyInfo(certificates));
            }
            catch (WSSecurityException e)
            {
                throw new SecurityException(MessageFactory.createStaticMessage("SAML assertion refused: " + e.getMessage()), saml.getEvent(), e);
            }
            saml.setAuthenticated(true);
            return saml;
        }
    }
}
