/*
 * Connects a named SAP destination through JCo, runs RFC functions and sends IDocs over it, and
 * answers metadata and search lookups. doInitialise registers the connection properties with the
 * data provider under the client name, looks up the destination by that name and pings it; a
 * failed ping clears the client's references before the error is rethrown. The function and IDoc
 * repositories are fetched lazily from the current destination and cleared together with it on
 * reset. Each call is steered by a SapJcoSession: stateful sessions depend on beginTransaction to
 * open the JCoContext and create the TID, and on commit or rollback to close it, while stateless
 * sessions get their TID, BAPI commit and TID confirmation inside the call itself.
 */
package com.garletia.mule.transport.sap.jco3;

import com.google.common.base.Optional;
import com.garletia.mule.transport.sap.SapObject;
import com.garletia.mule.transport.sap.SapType;
import com.garletia.mule.transport.sap.i18n.SapMessages;
import com.garletia.mule.transport.sap.jco3.munit.DummyDestination;
import com.garletia.mule.transport.sap.jco3.xml.IDocParserOptions;
import com.garletia.mule.transport.sap.jco3.xml.SapXmlParserException;
import com.garletia.mule.transport.sap.util.MUnitUtils;
import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocMetaDataUnavailableException;
import com.sap.conn.idoc.IDocParseException;
import com.sap.conn.idoc.IDocRecordMetaData;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.IDocSegmentMetaData;
import com.sap.conn.idoc.IDocXMLProcessor;
import com.sap.conn.idoc.jco.JCoIDoc;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoTable;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.mule.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client is bound to one destination name; properties, destination and repositories are all
 * resolved through that name.
 */
public class SapJcoDefaultConnectionClient extends SapJcoClient {

    private static final Logger logger = LoggerFactory.getLogger(SapJcoDefaultConnectionClient.class);
    /**
     * Control record table name used by getIDocMetadata when the IDoc document reports no table
     * structure name of its own.
     */
    private static final String IDOC_CONTROL_TAG = "EDI_DC40";
    /**
     * Key under which properties are registered with the data provider and under which
     * JCoDestinationManager resolves the destination, so it must be set before either lookup.
     */
    private String name;
    /**
     * Filled on first use by getJcoRepository and emptied by resetDestination, so after a reset it
     * is rebuilt from whatever destination is then current.
     */
    private JCoRepository jcoRepository;
    /**
     * Filled lazily by getIDocRepository, with the same lifecycle as jcoRepository.
     */
    private IDocRepository iDocRepository;
    /**
     * Set by doInitialise and doReInitialise and nulled by resetDestination; every call path reads
     * it through getDestination.
     */
    private JCoDestination destination;

    @Override
    public void doInitialise(String name, Properties properties) throws JCoException {
        // The name is stored first because getDestinationProperties looks properties up by
        // getName().
        setName(name);

        logger.debug("About to initialise destination [{}] with properties [{}]", name, properties);

        Properties existingDestinationProperties = getDestinationProperties();
        // No entry yet means this is the first client for the name; an equal entry (Properties
        // equality compares all key/value pairs) is accepted so the same configuration can be
        // initialised again, while a differing entry is refused.
        if (existingDestinationProperties == null) {
            // Register the Java Bean-like model based data provider based on Mule configuration
            SapJcoAbstractDataProvider.getInstance().addDestination(name, properties);
        } else if (!existingDestinationProperties.equals(properties)) {
            logger.error("Destination [" + name
                    + "] already registered with a different set of configuration properties. You should register the JCo Client under a different name");
            throw new IllegalStateException("Destination ["+ name
                    + "] already registered with a different set of configuration properties. You should register the JCo Client under a different name");
        }

        // In MUnit testing mode a DummyDestination replaces the real JCo lookup, so the ping below
        // runs against it.
        destination = MUnitUtils.isTestingMode() ? new DummyDestination() : JCoDestinationManager.getDestination(name);

        // Initialisation only logs success after the ping; on failure the exception propagates and
        // the fields are already cleared.
        validateDestination();

        logger.info("SAP destination [{}] initialised.", name);
    }

    /**
     * Pings the destination; on JCoException it drops the destination and repositories through
     * doDispose and rethrows the original exception, so callers see the JCo error itself.
     */
    private void validateDestination() throws JCoException {
        try {
            logger.debug("About to test destination [{}]", getName());
            destination.ping();
            logger.debug("Successfully tested destination [{}]", getName());
        } catch (JCoException ex) {
            logger.error("Destination [{}] validation failed. Destination will be removed from data provider",
                    getName());

            // If we have problems doing the ping
            // we release the destination and its repositories.
            doDispose();
            throw ex;
        }
    }

    /**
     * Synchronized on the same monitor as the lazy repository getters, so a getter cannot fill a
     * repository field while the references are being cleared. Repositories are cleared before
     * being nulled so their cached templates are dropped, and the next getter call fetches fresh
     * ones from the new destination.
     */
    private synchronized void resetDestination() {
        // Clear references of SAP related objects
        destination = null;
        if (iDocRepository != null) {
            iDocRepository.clear();
            iDocRepository = null;
        }
        if (jcoRepository != null) {
            jcoRepository.clear();
            jcoRepository = null;
        }
    }

    @Override
    public void doReInitialise(String newPassword) throws JCoException {
        // A null password is rejected before any registered property is modified.
        if (newPassword == null) {
            throw new IllegalArgumentException(
                    "Password cannot be null for SAP destination re-initialisation");
        }

        logger.debug("About to change password for destination [{}]", name);

        Properties existingDestinationProperties = getDestinationProperties();
        // Edits the registered Properties under the JCo password key and then re-registers them,
        // so the destination looked up below is built from the updated password.
        existingDestinationProperties.setProperty("jco.client.passwd", newPassword);

        // Update properties with new password
        SapJcoAbstractDataProvider.getInstance().addDestination(getName(), existingDestinationProperties);

        // Destination setup must be executed again. Also, SAP related objects must be again retrieved
        // after a new destination is set.
        resetDestination();

        // The new destination is looked up only after the reset, so the lazily fetched
        // repositories come from it and not from the destination that used the old password.
        destination = MUnitUtils.isTestingMode() ? new DummyDestination()
                : JCoDestinationManager.getDestination(getName());

        validateDestination();

        logger.info("SAP destination [{}] re-initialised with new password.", getName());
    }

    @Override
    public void doDispose() {
        // Drops only this client's references; the data provider entry stays, so a later
        // doInitialise with the same name and equal properties passes the registration check.
        resetDestination();
    }

    private void executeQRFC(JCoFunction function, SapJcoSession session) throws JCoException {
        // qRFC passes both the session TID and queue name to the call; for stateless sessions the
        // TID was created in execute just before.
        logger.debug("Executing function [{}] over {} qRFC. Queue name is [{}] and TID is [{}]",
                function.getName(), session.isStateful() ? "stateful" : "stateless",
                session.getQueueName(), session.getTid());
        function.execute(getDestination(), session.getTid(), session.getQueueName());
    }

    private void executeTRFC(JCoFunction function, SapJcoSession session) throws JCoException {
        // tRFC passes only the session TID.
        logger.debug("Executing function [{}] over {} tRFC. TID is [{}]", function.getName(),
                session.isStateful() ? "stateful" : "stateless", session.getTid());
        function.execute(getDestination(), session.getTid());
    }

    private void executeSRFC(JCoFunction function, SapJcoSession session) throws JCoException {
        // sRFC is a plain synchronous call with no TID or queue.
        logger.debug("Executing function [{}] over {} sRFC.", function.getName(),
                session.isStateful() ? "stateful" : "stateless");
        function.execute(getDestination());
    }

    public Object execute(JCoFunction function, SapJcoSession session) throws SapException, JCoException {
        // Auto-commit applies only to stateless BAPI sessions; stateful sessions leave the commit
        // to commit(). Example: a stateless tRFC BAPI call creates a TID, begins the context,
        // executes with that TID, runs BAPI_TRANSACTION_COMMIT with the same TID, confirms the TID
        // and ends the context.
        boolean autoCommit = !session.isStateful() && session.isBapiTransaction();

        if (!session.isStateful() && session.requiresTid()) {
            // A stateless session gets a fresh TID on every call, replacing any TID set earlier,
            // for example by beginTransaction.
            session.setTid(getDestination().createTID());
        }

        try {
            if (autoCommit) {
                // Opening the JCoContext keeps the function call and the following commit on the
                // same connection session, so the commit applies to that call's work.
                JCoContext.begin(getDestination());
            }

            if (session.isQRFC()) {
                executeQRFC(function, session);
            } else if (session.isTRFC()) {
                executeTRFC(function, session);
            } else if (session.isSRFC()) {
                executeSRFC(function, session);
            } else {
                // With no recognised type no function is executed, yet the auto-commit and TID
                // confirmation below still run.
                logger.warn("Invalid session type doing nothing");
            }

            // The commit runs only when the call itself did not throw, so a failed call is never
            // committed. A stateless call confirms its TID after the call, and after the commit
            // when one runs.
            if (autoCommit) {
                doCommit(session);
            }

            if (!session.isStateful() && session.requiresTid()) {
                getDestination().confirmTID(session.getTid());
            }
        } catch (JCoException ex) {
            // JCo errors are rethrown unchanged; the finally block still ends the context opened
            // above.
            throw ex;
        } finally {
            // Ends exactly the context begun above, on success or failure.
            if (autoCommit) {
                JCoContext.end(getDestination());
            }
        }
        logger.debug("Function [{}] executed successfully.", function.getName());

        // Evaluation runs after the call, any commit and the context end, so a SapException from
        // it reports the SAP error message but does not affect what was already executed.
        if (session.isEvaluateFunctionResponse()) {
            evaluateFunctionResponse(function);
        }
        // Returns the same function object; its export and table parameter lists now hold the SAP
        // response.
        return function;
    }

    private boolean hasStructure(JCoParameterList parameterList, String structureName) {
        try {
            // Any RuntimeException from the lookup is logged and treated as absence, so response
            // evaluation goes on instead of failing.
            return (parameterList != null) && (parameterList.getStructure(structureName) != null);
        } catch (RuntimeException ex) {
            logger.warn("Unable to read structure: " + structureName, ex);
            return false;
        }
    }

    private boolean hasField(JCoRecord record, String fieldName) {
        try {
            // A field whose value is null counts as absent, as does one whose lookup throws a
            // RuntimeException.
            return (record != null) && (record.getValue(fieldName) != null);
        } catch (RuntimeException ex) {
            logger.warn("Unable to read field: " + fieldName, ex);
            return false;
        }
    }

    private boolean hasTable(JCoParameterList parameterList, String tableName) {
        try {
            return (parameterList != null) && (parameterList.getTable(tableName) != null);
        } catch (RuntimeException ex) {
            logger.warn("Unable to read table: " + tableName, ex);
            return false;
        }
    }

    private void evaluateFunctionResponse(JCoFunction function) throws SapException {
        // A RETURN structure in the export parameters takes precedence; the RETURN table is
        // consulted only when no such structure is found, and with neither nothing is checked.
        JCoParameterList parameterList = function.getExportParameterList();
        if (hasStructure(parameterList, "RETURN")) {
            evaluateFunctionResponse(function.getName(), parameterList.getStructure("RETURN"));
        } else {
            parameterList = function.getTableParameterList();
            if (hasTable(parameterList, "RETURN")) {
                // Evaluate function's result for each row in RESULT table
                evaluateTableFunctionResponse(function.getName(), parameterList.getTable("RETURN"));
            }
        }
    }

    private void evaluateTableFunctionResponse(String functionName, JCoTable resultTable) throws SapException {
        // Iterate through the rows of the table:
        int numRows = resultTable.getNumRows();
        // setRow moves the table cursor, so passing the table as a record makes the evaluator read
        // the current row; the first row with TYPE E or A throws and later rows are not examined.
        for (int i = 0; i < numRows; i++) {
            resultTable.setRow(i);
            logger.debug("Evaluating row {} of RESULT table", i);
            evaluateFunctionResponse(functionName, resultTable);
        }
    }

    private String getResultNumber(JCoRecord resultRecord) {
        // NUMBER is preferred and CODE is the fallback; the result feeds only the log messages,
        // and null is printed when neither field is present.
        if (hasField(resultRecord, "NUMBER")) {
            return resultRecord.getValue("NUMBER").toString();
        } else if (hasField(resultRecord, "CODE")) {
            return  resultRecord.getValue("CODE").toString();
        } else {
            logger.debug("RESULT record does not have NUMBER or CODE");
            return null;
        }
    }

    private void evaluateFunctionResponse(String functionName, JCoRecord resultRecord) throws SapException {
        String type = resultRecord.getString("TYPE");
        String messageTemplate = "Function [{}] returned with TYPE {} and NUMBER {}: {}";

        if (type != null) {
            if (type.equalsIgnoreCase("E") || type.equalsIgnoreCase("A")) {
                logger.error(messageTemplate, functionName, type, getResultNumber(resultRecord),
                        resultRecord.getString("MESSAGE"));
                throw new SapException(SapMessages.functionErrorResponse(functionName, type,
                        resultRecord.getString("MESSAGE")).getMessage());
            } else if (type.equalsIgnoreCase("W")) {
                logger.warn(messageTemplate, functionName, type, getResultNumber(resultRecord),
                        resultRecord.getString("MESSAGE"));
            } else if (type.equalsIgnoreCase("I")) {
                logger.info(messageTemplate, functionName, type, getResultNumber(resultRecord),
                        resultRecord.getString("MESSAGE"));
            } else {
                // TODO what to do for TYPE "S" or " "
                logger.debug("Function [{}] returned with TYPE {}", functionName, type);
            }
        } else {
            logger.debug("Function [{}] returned with TYPE null", functionName);
        }
    }

    @Override
    public JCoFunction getFunction(String functionName) throws SapException {
        JCoFunctionTemplate functionTemplate = getFunctionTemplate(functionName);
        // A null template covers both a null function name and a repository lookup that finds
        // nothing, and both are reported as an invalid function.
        if (functionTemplate == null) {
            logger.error("Function [{}] does not exist in SAP instance", functionName);
            throw SapException.invalidFunction(functionName);
        }
        // The template produces a new function instance on each call, so parameter values set by
        // one caller are not seen by another.
        return functionTemplate.getFunction();
    }

    /**
     * Retrieves a function template, clearing the repository cache afterwards when the function template
     * cache is disabled.
     *
     * @param functionName Name of the function we are looking for
     * @return The function template, or null if no function name is given
     * @throws SapException if the template cannot be retrieved
     */
    private JCoFunctionTemplate getFunctionTemplate(String functionName) throws SapException {
        if (functionName != null) {
            JCoRepository jcoRepo = getJcoRepository();
            JCoFunctionTemplate template;
            try {
                // A JCoException here is wrapped into SapException, the exception type that
                // getFunction and its callers declare for lookup failures.
                template = jcoRepo.getFunctionTemplate(functionName);
            } catch (JCoException e) {
                throw SapException.wrapThrowable("Couldn't get the function template", e);
            }

            // With the cache disabled the whole JCo repository is cleared after each lookup, so
            // the next lookup of any function goes back to SAP, while the template just fetched is
            // still returned.
            if (isDisableFunctionTemplateCache()) {
                jcoRepo.clear();
            }
            return template;
        }
        return null;
    }

    @Override
    public void removeFunctionTemplateFromCache(String functionName) throws SapException {
        // A null name is ignored; otherwise the repository is fetched first if it has not been
        // loaded yet.
        if (functionName != null) {
            getJcoRepository().removeFunctionTemplateFromCache(functionName);
        }
    }

    @Override
    public void removeIDocTemplateFromCache(String idocType) throws SapException {
        if (idocType != null) {
            getIDocRepository().removeRootSegmentMetaDataFromCache(idocType, null, null, null);
        }
    }

    @Override
    public String[] getCachedFunctionTemplateNames() throws SapException {
        // Lists only the templates currently held in the repository cache, which the
        // cache-disabled mode of getFunctionTemplate keeps emptying.
        return getJcoRepository().getCachedFunctionTemplateNames();
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private synchronized JCoRepository getJcoRepository() throws SapException {
        // Lazy fetch under the instance monitor; a JCoException from the destination is wrapped
        // into SapException.
        if (jcoRepository == null) {
            try {
                jcoRepository = getDestination().getRepository();
            } catch (JCoException e) {
                throw SapException.wrapThrowable("Couldn't get the JCo repository", e);
            }
        }
        return jcoRepository;
    }

    private synchronized IDocRepository getIDocRepository() throws SapException {
        // Same lazy, synchronized pattern as getJcoRepository, using the JCo IDoc library to
        // obtain the repository for the current destination.
        if (iDocRepository == null) {
            try {
                iDocRepository = JCoIDoc.getIDocRepository(getDestination());
            } catch (JCoException e) {
                throw SapException.wrapThrowable("Couldn't get the IDoc repository", e);
            }
        }
        return iDocRepository;
    }

    private JCoDestination getDestination() {
        return destination;
    }

    //IDoc methods

    private Object send(IDocDocument idoc, Character version, SapJcoSession session) throws JCoException {
        // Four branches: stateful qRFC and stateful tRFC reuse the session TID and leave
        // confirmation to commit or rollback, while the stateless branches create a TID per send
        // and confirm it right after. Any session that is not qRFC and not stateful tRFC,
        // including sRFC, falls through to the stateless tRFC branch.
        if (session.isQRFC() && session.isStateful()) {
            logger.debug("Sending IDoc [{}] over stateful qRFC. Queue name is [{}] and TID is [{}]", idoc.getIDocType(),
                    session.getQueueName(), session.getTid());
            // A null version is passed to JCo as the character '0'.
            JCoIDoc.send(idoc, version != null ? version.charValue() : '0',
                    getDestination(), session.getTid(), session.getQueueName());
        } else if (session.isQRFC()) {
            String tid = getDestination().createTID();
            logger.debug("Sending IDoc [{}] over stateless qRFC. Queue name is [{}] and TID is [{}]",
                    idoc.getIDocType(), session.getQueueName(), tid);
            JCoIDoc.send(idoc, version != null ? version.charValue() : '0',
                    getDestination(), tid, session.getQueueName());
            // The TID is confirmed only after send returns; if send throws, the confirmation is
            // skipped and the exception propagates.
            getDestination().confirmTID(tid);
        } else if (session.isTRFC() && session.isStateful()) {
            logger.debug("Sending IDoc [{}] over stateful tRFC. TID is [{}]", idoc.getIDocType(), session.getTid());
            JCoIDoc.send(idoc, version != null ? version.charValue() : '0',
                    getDestination(), session.getTid());
        } else {
            String tid = getDestination().createTID();
            logger.debug("Sending IDoc [{}] over stateless tRFC. TID is [{}]", idoc.getIDocType(), tid);
            JCoIDoc.send(idoc, version != null ? version.charValue() : '0',
                    getDestination(), tid);
            getDestination().confirmTID(tid);
        }
        logger.debug("IDoc [{}] sent successfully.", idoc.getIDocType());

        return idoc;
    }

    private Object send(IDocDocumentList idocList, Character version, SapJcoSession session) throws JCoException {
        // Mirrors the single-document send branch for branch, with the document list sent in one
        // call under one TID.
        if (session.isQRFC() && session.isStateful()) {
            logger.debug("Sending IDoc list [{}] over stateful qRFC. Queue name is [{}] and TID is [{}]",
                    idocList.getIDocType(), session.getQueueName(), session.getTid(), idocList.getIDocType());
            JCoIDoc.send(idocList, version != null ? version.charValue() : '0',
                    getDestination(), session.getTid(), session.getQueueName());
        } else if (session.isQRFC()) {
            String tid = getDestination().createTID();
            logger.debug("Sending IDoc list [{}] over stateless qRFC. Queue name is [{}] and TID is [{}]",
                    idocList.getIDocType(), session.getQueueName(), tid);
            JCoIDoc.send(idocList, version != null ? version.charValue() : '0',
                    getDestination(), tid, session.getQueueName());
            getDestination().confirmTID(tid);
        } else if (session.isTRFC() && session.isStateful()) {
            logger.debug("Sending IDoc list [{}] over stateful tRFC. TID is [{}]", idocList.getIDocType(),
                    session.getTid());
            JCoIDoc.send(idocList, version != null ? version.charValue() : '0',
                    getDestination(), session.getTid());
        } else {
            String tid = getDestination().createTID();
            logger.debug("Sending IDoc list [{}] over stateless tRFC. TID is [{}]", idocList.getIDocType(),
                    tid);
            JCoIDoc.send(idocList, version != null ? version.charValue() : '0',
                    getDestination(), tid);
            getDestination().confirmTID(tid);
        }
        logger.debug("IDoc list [{}] sent successfully.", idocList.getIDocType());

        return idocList;
    }

    @Override
    public SapObject dispatch(SapObject object, SapJcoSession session) throws JCoException, SapException {
        // A null object yields null, and so does an object whose type is neither function nor
        // IDoc.
        if (object == null) {
            return null;
        }

        if (object.getType().isFunction()) {
            return new SapObject(execute((JCoFunction) object.getValue(), session), SapType.FUNCTION);
        } else if (object.getType().isIDoc()) {
            // Any IDoc value that is not a single document is cast to a document list; the result
            // wraps the object returned by send, which is the one passed in.
            if (object.getValue() instanceof IDocDocument) {
                return new SapObject(send((IDocDocument) object.getValue(), object.getIdocVersion(),
                        session), SapType.IDOC);
            } else {
                return new SapObject(send((IDocDocumentList) object.getValue(), object.getIdocVersion(),
                        session), SapType.IDOC);
            }
        }

        return null;
    }

    @Override
    public IDocMetadata getIDocMetadata(IDocId iDocId) throws SapException {
        // An empty document is created only to read its control record metadata and the defaults
        // of its root segment.
        IDocDocument idoc = getIDocDocument(iDocId);

        if (idoc == null) {
            logger.warn("IDoc type [{}] does not exist in SAP instance", iDocId);
            throw SapException.invalidIDoc(iDocId);
        }

        IDocRecordMetaData controlRecordMetadata = idoc.getRecordMetaData();
        // Blank fields of iDocId are filled from the root segment metadata; for example an id with
        // only a type and blank extension and releases takes all three from the created document.
        String iDocTypeExtension = StringUtils.isNotBlank(iDocId.getIDocExtendedType()) ? iDocId.getIDocExtendedType() : idoc
                .getRootSegment().getSegmentMetaData().getIDocTypeExtension();
        String systemRelease = StringUtils.isNotBlank(iDocId.getSystemRelease()) ? iDocId.getSystemRelease() : idoc
                .getRootSegment().getSegmentMetaData().getSystemRelease();
        String applicationRelease = StringUtils.isNotBlank(iDocId.getApplicationRelease()) ? iDocId
                .getApplicationRelease() : idoc.getRootSegment().getSegmentMetaData().getApplicationRelease();

        logger.debug(
                "About to retrieve metadata for IDoc [{}] with parameters [iDocType={}, iDocTypeExtension={}, systemRelease={}, applicationRelease={}]",
                iDocId, iDocId.getIDocType(), iDocTypeExtension, systemRelease, applicationRelease);

        // The root segment metadata is looked up with the resolved values, so it can differ from
        // what iDocId alone specifies.
        IDocSegmentMetaData idocMetadata = getIDocRepository().getRootSegmentMetaData(iDocId.getIDocType(),
                iDocTypeExtension, systemRelease, applicationRelease);

        if (idocMetadata == null) {
            logger.warn("No metadata found for IDoc [{}]", iDocId);
            throw new SapException("No metadata found for IDoc [" + iDocId + "]");
        }

        IDocMetadata metadata = new IDocMetadata();
        metadata.setIDocId(iDocId);
        metadata.setIDocDescription(iDocId.toString());
        // An empty table structure name falls back to the EDI_DC40 control record tag.
        metadata.setControlRecordTableName(StringUtils.isNotEmpty(idoc.getTableStructureName()) ? idoc
                .getTableStructureName() : IDOC_CONTROL_TAG);
        metadata.setControlRecordMetadata(controlRecordMetadata);
        metadata.setIDocMetaData(idocMetadata);

        return metadata;
    }

    @Override
    public IDocDocument getIDocDocument(IDocId iDocId) throws SapException {
        logger.debug("About to retrieve idoc [{}]", iDocId.getIDocId());

        try {
            return JCoIDoc.getIDocFactory().createIDocDocument(getIDocRepository(), iDocId.getIDocType(),
                    iDocId.getIDocExtendedType(), iDocId.getSystemRelease(), iDocId.getApplicationRelease());
        } catch (IDocMetaDataUnavailableException ex) {
            // Only the IDOC_ERROR_METADATA_UNAVAILABLE key is reported as a nonexistent IDoc with
            // full id details; other keys are wrapped as a generic retrieval problem.
            if ("IDOC_ERROR_METADATA_UNAVAILABLE".equals(ex.getKey())) {
                logger.error("IDoc [{}] does not exist in SAP instance. Full IDoc details: {}", iDocId,
                        iDocId.dump());
                throw SapException.invalidIDocFullDetails(iDocId);
            }

            throw SapException.wrapThrowable("Problem retrieving IDoc from SAP", ex);
        }
    }

    @Override
    public IDocDocumentList getIDocDocumentList(InputStream xmlIDocDocumentList) throws SapException, IOException,
            IDocParseException {
        IDocXMLProcessor xmlProcessor = JCoIDoc.getIDocFactory().getIDocXMLProcessor();

        // read the parser options from a system property
        int options = 0;
        String currentOption = StringUtils.EMPTY;
        try {
            // The property is a comma-separated list of IDocParserOptions constant names whose
            // values are summed; names must match exactly, since valueOf does no trimming, so "A,
            // B" fails on " B".
            for (String property : Optional.fromNullable(System.getProperty("mule.sap.parserOptions")) //
                                    .isPresent() //
                            ? System.getProperty("mule.sap.parserOptions").split(",") //
                            : new String[] {}) {
                // Recorded before valueOf so the error message names the option that failed to
                // resolve.
                currentOption = property;
                options += IDocParserOptions.valueOf(currentOption).getValue();
            }
        } catch (IllegalArgumentException e) {
            throw new SapXmlParserException(
                    String.format("Property '%s' is not a valid parser option.", currentOption), e);
        }

        // The XML is parsed against this destination's IDoc repository, so the segment metadata
        // comes from the connected system.
        return xmlProcessor.parse(getIDocRepository(), xmlIDocDocumentList, options);
    }

    @Override
    public void beginTransaction(SapJcoSession session) throws JCoException {
        // Opens the context that commit or rollback later ends; the two calls must be paired for
        // stateful sessions.
        if (session.isStateful()) {
            logger.debug("Stateful session. Begin JCoContext begin");

            JCoContext.begin(getDestination());
        }

        if (session.requiresTid()) {
            logger.debug("Initialising TID");

            // For a stateless session this TID is replaced on each execute call, which creates its
            // own.
            session.setTid(getDestination().createTID());
        }
    }

    private void doCommit(SapJcoSession session) throws SapException, JCoException {
        JCoFunction commitFunction = getCommitFunction();
        // Setting WAIT to "X" makes the commit call wait for the update before returning.
        commitFunction.getImportParameterList().setValue("WAIT", "X");

        // Commits under the session TID when the session uses one, so the commit travels with the
        // same transaction id as the function calls.
        if (session.requiresTid()) {
            logger.debug("Commiting with TID: {}", session.getTid());

            commitFunction.execute(getDestination(), session.getTid());
        } else {
            logger.debug("Commiting without TID");

            commitFunction.execute(getDestination());
        }
    }

    private void doRollback(SapJcoSession session) throws SapException, JCoException {
        JCoFunction rollbackFunction = getRollbackFunction();

        // Uses the same TID rule as doCommit, but sets no import parameters on the rollback
        // function.
        if (session.requiresTid()) {
            logger.debug("Rolling back with TID: {}", session.getTid());

            rollbackFunction.execute(getDestination(), session.getTid());
        } else {
            logger.debug("Rolling back without TID");

            rollbackFunction.execute(getDestination());
        }
    }

    @Override
    public void commit(SapJcoSession session) throws SapException, JCoException {
        try {
            // Runs the BAPI commit for BAPI sessions; stateful TID sessions then confirm their
            // TID, whereas stateless TIDs were already confirmed inside execute.
            if (session.isBapiTransaction()) {
                logger.debug("In transaction about to commit");
                doCommit(session);
            }

            if (session.requiresTid() && session.isStateful()) {
                logger.debug("Confirming TID: {}", session.getTid());

                getDestination().confirmTID(session.getTid());
            }
        } finally {
            // Ends the stateful context even when the commit or confirmation threw, closing the
            // context opened in beginTransaction.
            if (session.isStateful()) {
                logger.debug("Stateful session. Ending JCoContext");

                JCoContext.end(getDestination());
            }
        }
    }

    @Override
    public void rollback(SapJcoSession session) throws SapException, JCoException {
        try {
            // Same shape as commit: a BAPI rollback, then confirmation of a stateful TID, then the
            // context end in finally.
            if (session.isBapiTransaction()) {
                doRollback(session);
            }

            if (session.requiresTid() && session.isStateful()) {
                getDestination().confirmTID(session.getTid());
            }
        } finally {
            if (session.isStateful()) {
                logger.debug("Stateful session. Ending JCoContext");

                JCoContext.end(getDestination());
            }
        }
    }

    private JCoFunction getCommitFunction() throws SapException {
        // Looked up through getFunction on every commit, so a disabled template cache means a
        // repository round trip per commit.
        return getFunction("BAPI_TRANSACTION_COMMIT");
    }

    private JCoFunction getRollbackFunction() throws SapException {
        return getFunction("BAPI_TRANSACTION_ROLLBACK");
    }

    @Override
    public Properties getDestinationProperties() {

        // Returns null when nothing is registered under the name, which doInitialise treats as a
        // first registration.
        return SapJcoAbstractDataProvider.getInstance().getDestinationProperties(getName());
    }


    @Override
    public List<SapObjectDescriptor> searchFunctions(String filter) throws SapException, JCoException {
        JCoFunction function = getFunction("RFC_FUNCTION_SEARCH");
        // A null or empty filter becomes "*", so the search lists every function the server
        // returns.
        function.getImportParameterList().setValue("FUNCNAME", StringUtils.isNotEmpty(filter) ? filter : "*");
        // A stateless sRFC session without BAPI commit, so execute opens no context and creates no
        // TID.
        SapJcoSession session = new SapJcoSession();
        session.setType(SapType.SRFC);
        session.setBapiTransaction(false);
        session.setEvaluateFunctionResponse(true);
        List<SapObjectDescriptor> results = new LinkedList<SapObjectDescriptor>();
        try {
            execute(function, session);

            JCoTable resultTable = function.getTableParameterList().getTable("FUNCTIONS");
            // The server already filtered by FUNCNAME, so no client-side regex is applied.
            buildFunctionResult(results, resultTable, null);
        } catch (AbapException ex) {
            // This signals that nothing was found
            if (!"NO_FUNCTION_FOUND".equals(ex.getKey())) {
                throw ex;
            }
        }
        return results;
    }

    private void buildFunctionResult(List<SapObjectDescriptor> results, JCoTable resultTable, String regex) {
        int totalRows = resultTable.getNumRows();
        // A null or empty regex keeps every row; otherwise a row is kept only when its name
        // matches the regex.
        boolean isFilter = StringUtils.isNotEmpty(regex);
        for (int i = 0; i < totalRows; i++) {
            resultTable.setRow(i); // navigates to next row in function result
            String functionName = resultTable.getString("FUNCNAME");
            if (!isFilter || filterResult(functionName, regex)) {
                results.add(new SapObjectDescriptor(SapType.FUNCTION, functionName, resultTable.getString("STEXT")));
            }
        }
    }

    private void buildIDocResult(List<SapObjectDescriptor> results, JCoTable resultTable, String regex) {
        int totalRows = resultTable.getNumRows();
        boolean isFilter = StringUtils.isNotEmpty(regex);
        for (int i = 0; i < totalRows; i++) {
            resultTable.setRow(i); // navigates to next row in function result
            IDocId iDocId = new IDocId();
            iDocId.setIDocType(resultTable.getString("IDOCTYP"));
            // Basic IDoc types are filtered by their IDOCTYP value.
            if (!isFilter || filterResult(iDocId.getIDocType(), regex)) {
                results.add(new SapObjectDescriptor(SapType.IDOC, iDocId.getIDocType(), resultTable
                        .getString("DESCRP")));
            }
        }
    }

    private void buildExtendedIDocResult(List<SapObjectDescriptor> results, JCoTable resultTable, String regex) {
        int totalRows = resultTable.getNumRows();
        boolean isFilter = StringUtils.isNotEmpty(regex);
        for (int i = 0; i < totalRows; i++) {
            resultTable.setRow(i); // navigates to next row in function result
            IDocId iDocId = new IDocId();
            iDocId.setIDocType(resultTable.getString("IDOCTYP"));
            iDocId.setIDocExtendedType(resultTable.getString("CIMTYP"));
            // Extended types are filtered by their CIMTYP extension name rather than the basic
            // type.
            if (!isFilter || filterResult(iDocId.getIDocExtendedType(), regex)) {
                results.add(new SapObjectDescriptor(SapType.IDOC, iDocId.getIDocId(), resultTable.getString("DESCRP")));
            }
        }
    }

    private boolean filterResult(String value, String regex) {
        // Both sides are upper-cased and String.matches requires a whole-string match; for example
        // regex "ORD(.*)" keeps "orders05" but not "xorders". A null value is never kept.
        return (value != null) && value.toUpperCase().matches(regex.toUpperCase());
    }

    @Override
    public List<SapObjectDescriptor> searchIDocTypes(String filter) throws SapException, JCoException {
        JCoFunction function = getFunction("IDOCTYPES_LIST_WITH_MESSAGES");
        SapJcoSession session = new SapJcoSession();
        session.setType(SapType.SRFC);
        session.setBapiTransaction(false);
        session.setEvaluateFunctionResponse(true);
        execute(function, session);

        List<SapObjectDescriptor> results = new LinkedList<SapObjectDescriptor>();

        // Each "*" becomes "(.*)", so "ORD*" turns into "ORD(.*)"; other regex characters pass
        // through unchanged, and a null filter keeps every row.
        String regex = filter != null ? filter.replaceAll("\\*", "(.*)") : null;

        JCoTable resultTable = function.getTableParameterList().getTable("PT_IDOCTYPES");
        // Basic types are added first, then extended types from PT_EXTTYPES, into the same list.
        buildIDocResult(results, resultTable, regex);

        resultTable = function.getTableParameterList().getTable("PT_EXTTYPES");
        buildExtendedIDocResult(results, resultTable, regex);

        return results;
    }
}
