// Stand-in for org.aldetec.graph.TransformationGraph (the ETL engine and its designer GUI): called members only.
package org.aldetec.graph;

public class TransformationGraph {
}
