package com.garletia.mule.transport.sap.util;

import com.garletia.mule.transport.sap.SapType;
import com.garletia.mule.transport.sap.jco3.SapJcoClient;
import com.garletia.mule.transport.sap.jco3.SapJcoServer;
import com.sap.conn.idoc.jco.rt.DefaultJCoIDocServer;

import org.mule.api.transport.DispatchException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes stale templates from the JCo repository caches so that the next lookup reloads the
 * metadata from SAP.
 */
public class RepositoryCacheUtils {

    private static final Logger logger = LoggerFactory.getLogger(RepositoryCacheUtils.class);

    private static final String MESSAGE = "Removed {} from repository to refresh the template cache";

    private RepositoryCacheUtils() {
    }

    /**
     * Removes an IDoc or function template from the client's repository cache when the
     * exception (or the cause of a dispatch exception) is one accepted for the given type.
     *
     * @return true if a template was removed
     */
    public static boolean invalidateRepositoryCache(Throwable exception, SapJcoClient client, String objectName, SapType type) throws Exception {
        // Dispatch failures are unwrapped one level so that the SAP error inside them can be
        // checked.
        if (exception instanceof DispatchException) {
            exception = exception.getCause();
        }
        // The cache is cleared only for exception types that StreamUtils accepts for this object
        // type. Other failures leave it unchanged.
        if (type.isFunction() && StreamUtils.isValidFunctionException(exception)) {
            client.removeFunctionTemplateFromCache(objectName);
            logger.info(MESSAGE, objectName);
            return true;
        } else if (type.isIDoc() && StreamUtils.isValidIDocException(exception)) {
            client.removeIDocTemplateFromCache(objectName);
            logger.info(MESSAGE, objectName);
            return true;
        }
        return false;
    }

    /**
     * Removes a function or idoc from the server's repository cache.
     *
     * @return true if a template was removed
     */
    public static boolean invalidateRepositoryCache(SapJcoServer server, String objectName, SapType type) throws Exception {

        // Unlike the client overload, this one always clears the cache for function or IDoc types,
        // whatever error happened.
        if (type.isFunction()) {
            server.getServer().getRepository().removeFunctionTemplateFromCache(objectName);
            logger.info(MESSAGE, objectName);
            return true;
        } else if (type.isIDoc()) {
            ((DefaultJCoIDocServer) server.getServer()).getIDocRepository().removeRootSegmentMetaDataFromCache(objectName, null, null, null);
            logger.info(MESSAGE, objectName);
            return true;
        }
        return false;
    }
}
