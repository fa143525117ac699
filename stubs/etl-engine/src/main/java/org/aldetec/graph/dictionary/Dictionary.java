// Stand-in for org.aldetec.graph.dictionary.Dictionary (the ETL engine): the graph's named values (input
// arguments, input and output payload, output arguments), shared by the caller and the graph's nodes.
package org.aldetec.graph.dictionary;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.aldetec.exception.ComponentNotReadyException;

public class Dictionary {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Set<String> outputs = new LinkedHashSet<>();

    public synchronized void setValue(String key, Object value) throws ComponentNotReadyException {
        values.put(key, value);
    }

    public synchronized Object getValue(String key) { return values.get(key); }

    public synchronized boolean hasEntry(String key) { return values.containsKey(key); }

    /** The entry of the key, or null when the graph declares none. */
    public synchronized DictionaryEntry getEntry(String key) {
        return values.containsKey(key) ? new DictionaryEntry(values.get(key)) : null;
    }

    /** Entries the .grf declares as output: the caller reads them back after the run. */
    public Set<String> getOutputKeys() { return outputs; }

    public void declareOutput(String key) { outputs.add(key); }
}
