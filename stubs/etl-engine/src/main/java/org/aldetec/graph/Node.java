// Stand-in for org.aldetec.graph.Node (the ETL engine): one component of a graph, with its type and the
// attributes the .grf file gives it; reader, mapping and writer nodes do their work in Components.
package org.aldetec.graph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Node {
    private final String id;
    private final String type;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<String[]> mappings = new ArrayList<>();

    public Node(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() { return id; }

    public String getType() { return type; }

    public String getAttribute(String name) { return attributes.get(name); }

    public Map<String, String> getAttributes() { return attributes; }

    /** Field mappings of a mapping node: {target field, source kind ("field", "arg" or "value"), source}. */
    public List<String[]> getMappings() { return mappings; }
}
