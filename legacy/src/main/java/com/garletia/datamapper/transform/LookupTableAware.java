/*
 * Returns a LookupTable for an id and iterates over the available lookup tables as strings.
 */
package com.garletia.datamapper.transform;

import java.util.Iterator;

import org.aldetec.data.lookup.LookupTable;

/**
 * Clover look up table facilities
 */
public interface LookupTableAware {

    LookupTable getLookupTable(final String id);

    Iterator<String> getLookupTables();
}
