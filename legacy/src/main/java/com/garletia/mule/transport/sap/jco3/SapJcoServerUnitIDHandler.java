/*
 * Keeps the lifecycle state of each function unit in an IdStore keyed by unit ID, with each state
 * held as an IdContext serialized to a string. checkUnitID registers an unseen ID as CREATED, and
 * execute, commit and rollback then move an existing entry to EXECUTED, COMMITTED or ROLLED_BACK.
 * confirmUnitID deletes the entry, and getFunctionUnitState maps the stored state onto a
 * JCoFunctionUnitState. Every read parses a fresh IdContext and every change is written back with
 * put, so the store is the only state shared between calls.
 */
package com.garletia.mule.transport.sap.jco3;

import com.garletia.mule.transport.sap.store.IdStore;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerUnitIDHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SapJcoServerUnitIDHandler implements JCoServerUnitIDHandler {

  private static final Logger logger = LoggerFactory.getLogger(SapJcoServerUnitIDHandler.class);

  private final IdStore<String> unitIdStore;

  public SapJcoServerUnitIDHandler(IdStore<String> unitIdStore) {
    this.unitIdStore = unitIdStore;
  }

  private IdContext getContextFor(String unitId) {
    // A missing key and a stored null both give a null result, which every caller treats as an
    // unknown unit.
    String serializedContext = unitIdStore.contains(unitId) ? unitIdStore.get(unitId) : null;
    if (serializedContext != null) {
      IdContext context = new IdContext(serializedContext);
      logger.debug("Context for Unit ID {}: [{}]", unitId, context);
      return context;
    } else {
      logger.debug("No context found for Unit ID {}", unitId);
      return null;
    }
  }

  private void storeContext(String uId, IdContext context) {
    // The whole context is written as one string and replaces any earlier entry for the same ID.
    unitIdStore.put(uId, context.serializeContext());
  }

  @Override
  public void execute(JCoServerContext serverContext) {
    String unitId = getUnitId(serverContext.getUnitIdentifier());
    logger.debug("Execute for {}", unitId);

    // Only execute skips a null ID; the other callbacks pass a null ID straight to the store.
    if (unitId != null) {
      updateContext(unitId, IdContext.IdState.EXECUTED);
    }
  }

  @Override
  public boolean checkUnitID(JCoServerContext serverContext, JCoUnitIdentifier unitIdentifier) {
    String unitId = getUnitId(unitIdentifier);
    logger.debug("Check Unit ID for {}", unitId);

    IdContext context = getContextFor(unitId);
    // The first sighting of an ID registers it as CREATED and accepts it. A repeat is accepted
    // only while the unit is CREATED or ROLLED_BACK, so a unit resent after it was EXECUTED or
    // COMMITTED returns false.
    if (context == null) {
      storeContext(unitId, new IdContext(IdContext.IdState.CREATED));
      return true;
    } else {
      return context.getState().equals(IdContext.IdState.CREATED) || context.getState().equals(IdContext.IdState.ROLLED_BACK);
    }
  }

  @Override
  public void commit(JCoServerContext serverContext, JCoUnitIdentifier unitIdentifier) {
    String unitId = getUnitId(unitIdentifier);
    logger.debug("Commit for {}", unitId);

    updateContext(unitId, IdContext.IdState.COMMITTED);
  }

  @Override
  public void confirmUnitID(JCoServerContext serverContext, JCoUnitIdentifier unitIdentifier) {
    String unitId = getUnitId(unitIdentifier);
    logger.debug("Confirm Unit ID for {}", unitId);

    try {
      if (getContextFor(unitId) == null) {
        logger.warn("Unit ID {} does not exist in store.", unitId);
      }
    } finally {
      // Removal sits in finally, so the entry is dropped even if reading it throws. An unknown ID
      // only produces a warning.
      unitIdStore.remove(unitId);
    }
  }

  @Override
  public JCoFunctionUnitState getFunctionUnitState(JCoServerContext serverContext, JCoUnitIdentifier unitIdentifier) {
    String unitId = getUnitId(unitIdentifier);
    logger.debug("Get Function Unit State for {}", unitId);

    IdContext context = getContextFor(unitId);
    if (context == null) {
      logger.warn("Unit ID {} does not exist in store.", unitId);

      return JCoFunctionUnitState.NOT_FOUND;
    }

    // CREATED and EXECUTED both report IN_PROCESS, because neither has reached commit or rollback.
    switch (context.getState()) {
      case CREATED:
      case EXECUTED: {
        return JCoFunctionUnitState.IN_PROCESS;
      }
      case COMMITTED: {
        return JCoFunctionUnitState.COMMITTED;
      }
      case ROLLED_BACK: {
        return JCoFunctionUnitState.ROLLED_BACK;
      }
      case CONFIRMED: {
        return JCoFunctionUnitState.CONFIRMED;
      }
    }

    // This is reached when the stored state matches none of the cases above.
    return JCoFunctionUnitState.NOT_FOUND;
  }

  @Override
  public void rollback(JCoServerContext serverContext, JCoUnitIdentifier unitIdentifier) {
    String unitId = getUnitId(unitIdentifier);
    logger.debug("Rollback for {}", unitId);

    updateContext(unitId, IdContext.IdState.ROLLED_BACK);
  }

  /**
   * Only units already registered by checkUnitID change state. An unknown ID is logged and no
   * entry is created for it.
   */
  private void updateContext(String unitId, IdContext.IdState state) {
    IdContext context = getContextFor(unitId);
    if (context == null) {
      logger.warn("Unit ID {} does not exist in store.", unitId);
    } else {
      context.setState(state);
      storeContext(unitId, context);
    }
  }

  /**
   * A null identifier maps to a null unit ID instead of throwing.
   */
  private String getUnitId(JCoUnitIdentifier unitIdentifier) {
    return (unitIdentifier != null) ? unitIdentifier.getID() : null;
  }

}
