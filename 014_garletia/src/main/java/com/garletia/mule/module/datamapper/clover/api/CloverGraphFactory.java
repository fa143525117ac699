package com.garletia.mule.module.datamapper.clover.api;

import com.garletia.mule.module.datamapper.api.exception.DataMapperCreationException;

import org.aldetec.graph.TransformationGraph;

/**
 * Clover transformation graph factory
 */
public interface CloverGraphFactory {

	/**
	 * Create new graph instance
	 */
	public TransformationGraph createTransformationGraph() throws DataMapperCreationException;

}
