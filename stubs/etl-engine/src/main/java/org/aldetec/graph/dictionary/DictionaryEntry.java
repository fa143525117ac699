// Stand-in for the entry type of org.aldetec.graph.dictionary.Dictionary (the ETL engine): one named value.
package org.aldetec.graph.dictionary;

public class DictionaryEntry {
    private final Object value;

    public DictionaryEntry(Object value) { this.value = value; }

    public Object getValue() { return value; }
}
