// Stand-in for org.aldetec.graph.runtime.EngineInitializer (the ETL engine): starts the engine and readies
// a loaded graph for runs.
package org.aldetec.graph.runtime;

import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.graph.TransformationGraph;

public class EngineInitializer {

    public static void initEngine(String pluginsPath, String configFile, String logHost) {
        // nothing to load: the stand-in's components are built in
    }

    public static void initGraph(TransformationGraph graph, GraphRuntimeContext context) throws ComponentNotReadyException {
        graph.init(context);
    }
}
