/*
 * Base class for a client connection to an SAP system through JCo. Subclasses initialise against
 * named destination properties, dispatch SapObjects within a SapJcoSession, run transactions,
 * supply function and IDoc templates and metadata, and search the repository. The base class
 * itself provides only session creation, a password comparison against the current destination
 * properties, and two stored settings: the function template cache switch and a key.
 */
package com.garletia.mule.transport.sap.jco3;

import com.garletia.mule.transport.sap.SapObject;
import com.garletia.mule.transport.sap.SapType;
import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocParseException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * This represents a JCoClient Implementation
 */
public abstract class SapJcoClient {

    /**
     * Only stored here; nothing in this class reads it.
     */
    private boolean disableFunctionTemplateCache;
    private String key;

    public abstract void doInitialise(String name, Properties properties) throws JCoException;

    public abstract void doReInitialise(String name) throws JCoException;

    public abstract void doDispose();
    
    public abstract SapObject dispatch(SapObject sapObject, SapJcoSession session) throws JCoException,SapException;

    public abstract JCoFunction getFunction(String bapi) throws SapException;

    public abstract void removeFunctionTemplateFromCache(String functionName) throws SapException;

    public abstract void removeIDocTemplateFromCache(String idocType) throws SapException;

    public abstract String[] getCachedFunctionTemplateNames() throws SapException;

    public abstract IDocDocumentList getIDocDocumentList(InputStream inputStream) throws SapException, IOException, IDocParseException;

    public abstract IDocDocument getIDocDocument(IDocId idocId) throws SapException;

    public abstract IDocMetadata getIDocMetadata(IDocId iDocId) throws SapException;

    public abstract String getName();
    
    public boolean isSamePassword(String password) {
        // Compares with the password SapJcoClientFactory extracts from this client's destination
        // properties. Objects.equals treats two nulls as equal and a null against a set password
        // as different.
        String currentPassword = SapJcoClientFactory.getJcoPassword(getDestinationProperties());
        return Objects.equals(password, currentPassword);
    }

    /**
     * Returns a new session on every call. dispatch, beginTransaction, commit and rollback all
     * take the session as an argument, so the caller must pass the same object between them.
     */
    public SapJcoSession createSession(SapType responseType, String queueName, boolean evaluateFunctionResponse, String jcoUser, boolean bapiTransaction) {
        SapJcoSession session = new SapJcoSession();
        session.setType(responseType);
        session.setQueueName(queueName);
        session.setEvaluateFunctionResponse(evaluateFunctionResponse);
        session.setJcoUser(jcoUser);
        session.setBapiTransaction(bapiTransaction);
        return session;
    }

    public abstract void beginTransaction(SapJcoSession session) throws JCoException;

    public abstract void commit(SapJcoSession session) throws SapException, JCoException;

    public abstract void rollback(SapJcoSession session) throws SapException, JCoException;
    
    public abstract Properties getDestinationProperties();

    public boolean isDisableFunctionTemplateCache() {
        return disableFunctionTemplateCache;
    }

    public void setDisableFunctionTemplateCache(boolean disableFunctionTemplateCache) {
        this.disableFunctionTemplateCache = disableFunctionTemplateCache;
    }
    
    public String getKey() {
        // Only stored here; nothing in this class reads it.
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
    
    /**
     * Both search methods return descriptors of repository objects matching the query and may fail
     * with SapException or JCoException.
     */
    public abstract List<SapObjectDescriptor> searchFunctions(String query) throws SapException, JCoException;

    public abstract List<SapObjectDescriptor> searchIDocTypes(String query) throws SapException, JCoException;
    
}
