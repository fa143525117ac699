/*
 * Adapts a graph factory to a commons-pool object factory so pooled TransformationGraph instances
 * are all built from one fixed graph file. The pool calls makeObject to build a graph,
 * activateObject before lending it (preExecute), passivateObject when it comes back (postExecute),
 * validateObject to test it and destroyObject to free it. Each callback is synchronized on this
 * factory, so no two of them run at the same time.
 */
package com.garletia.mule.datamapper.clover.impl.graphprovider;

import com.garletia.mule.module.datamapper.api.exception.DataMapperCreationException;
import com.garletia.mule.datamapper.clover.api.CloverGraphFactory;

import org.apache.commons.pool.PoolableObjectFactory;
import org.aldetec.graph.TransformationGraph;

public class CloverGraphPoolFactory implements PoolableObjectFactory {

	private final String graphFile;
	private CloverGraphFactory graphFactory;
	

	public CloverGraphPoolFactory(String graphFile, CloverGraphFactory graphFactory) throws DataMapperCreationException {
		this.graphFile = graphFile;
		this.graphFactory = graphFactory;
		// Runs after both fields are set; building and freeing one trial graph makes a bad graph
		// file fail when this factory is constructed rather than at the first borrow.
		validateGraphFile();
	}

	private void validateGraphFile() throws DataMapperCreationException {
		createTransformationGraph(graphFile).free();
	}

	private TransformationGraph createTransformationGraph(String graphFilePath) throws DataMapperCreationException {
		return graphFactory.createTransformationGraph(graphFilePath);
	}
	@Override
	synchronized public void passivateObject(Object obj) throws Exception {
		TransformationGraph graph = (TransformationGraph)obj;
		graph.postExecute();
	}

	@Override
	synchronized public void destroyObject(Object obj) throws Exception {
		TransformationGraph graph = (TransformationGraph)obj;
		graph.free();
	}

	@Override
	synchronized public void activateObject(Object obj) throws Exception {
		TransformationGraph graph = (TransformationGraph)obj;
		graph.preExecute();
	}

	@Override
	synchronized public boolean validateObject(Object obj) {
		// Null or non-graph objects count as invalid instead of throwing; a graph passes only when
		// it is both initialised and checked.
		if (obj == null)
			return false;
		try{
			TransformationGraph graph = (TransformationGraph)obj;
			return graph.isInitialized() && graph.isChecked();
		}catch(ClassCastException e){
			return false;
		}
	}

	@Override
	synchronized public Object makeObject() throws Exception {
		return createTransformationGraph(graphFile);
	}

	public CloverGraphFactory getGraphFactory() {
		return graphFactory;
	}

	public void setGraphFactory(CloverGraphFactory graphFactory) {
		this.graphFactory = graphFactory;
	}
}
