/*
 * Tracks transactional RFC IDs in an IdStore so a TID already executed or committed is refused.
 * Each TID maps to a serialized IdContext whose state moves from CREATED through EXECUTED to
 * COMMITTED or ROLLED_BACK. The listener sets EXECUTED after a handled request. confirmTID then
 * deletes the entry.
 */
package com.garletia.mule.transport.sap.jco3;

import static com.garletia.mule.transport.sap.jco3.IdContext.IdState.COMMITTED;
import static com.garletia.mule.transport.sap.jco3.IdContext.IdState.CREATED;
import static com.garletia.mule.transport.sap.jco3.IdContext.IdState.EXECUTED;
import static com.garletia.mule.transport.sap.jco3.IdContext.IdState.ROLLED_BACK;

import com.garletia.mule.transport.sap.jco3.IdContext.IdState;
import com.garletia.mule.transport.sap.store.IdStore;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerTIDHandler;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SapJcoServerTIdHandler implements JCoServerTIDHandler
{

    private static final Logger logger = LoggerFactory.getLogger(SapJcoServerTIdHandler.class);

    private final IdStore<String> idStore;

    public SapJcoServerTIdHandler(IdStore<String> tIdStore)
    {
        this.idStore = tIdStore;
    }

    private IdContext getContextFor(String tId)
    {
        // An entry holding an empty string counts as absent, the same as a missing key.
        String serializedContext = this.idStore.contains(tId) ? this.idStore.get(tId) : null;

        if (StringUtils.isNotEmpty(serializedContext))
        {
            IdContext context = new IdContext(serializedContext);            
            logger.debug("Context for TID {}: [{}]", tId, context);
            return context;
        }
        else
        {
            logger.debug("No context found for TID {}", tId);
            return null;
        }

    }

    private void storeContext(String tId, IdContext context)
    {
        this.idStore.put(tId, context.serializeContext());
    }

    public boolean checkTID(JCoServerContext serverCtx, String tId)
    {
        logger.debug("Check TID for {}", tId);
        IdContext context = getContextFor(tId);
        // A first-seen TID is recorded as CREATED and accepted. For example, T1 checked twice
        // before execution is accepted both times, but once execute has marked it EXECUTED, a
        // repeated check returns false.
        if (context == null)
        {
            storeContext(tId, new IdContext(CREATED));
            return true;
        }
        else
        {
            // ROLLED_BACK is accepted so that a rolled-back transaction can be retried.
            return context.getState().equals(CREATED) || context.getState().equals(ROLLED_BACK);
        }
    }

    public void commit(JCoServerContext serverCtx, String tId)
    {
        logger.debug("Commit for {}", tId);
        updateContext(tId, COMMITTED);
    }

    public void rollback(JCoServerContext serverCtx, String tId)
    {
        logger.debug("Rollback for {}", tId);
        updateContext(tId, ROLLED_BACK);
    }

    public void confirmTID(JCoServerContext serverCtx, String tId)
    {
        logger.debug("Confirm TID for {}", tId);
        try
        {
            IdContext context = getContextFor(tId);
            if (context == null)
            {
                logger.warn("Transaction ID {} does not exist in TID store.", tId);
            }
        }
        finally
        {
            // Removal runs in finally, so the entry is dropped even if reading the stored context
            // throws.
            this.idStore.remove(tId);
        }
    }
    
    public void execute(JCoServerContext serverContext) {
        String tId = serverContext.getTID();
        logger.debug("Execute for {}", tId);
        // With no TID on the context, nothing is recorded.
        if (null != tId) {
            updateContext(tId, EXECUTED);
        }
    }

    private void updateContext(String tId, IdState state)
    {
        IdContext context = getContextFor(tId);
        if (context == null)
        {
            // Updates for unknown TIDs are only logged; unlike checkTID, no new entry is created.
            logger.warn("Transaction ID {} does not exist in TID store.", tId);
        }
        else
        {
            context.setState(state);
            storeContext(tId, context);
        }
    }
}
