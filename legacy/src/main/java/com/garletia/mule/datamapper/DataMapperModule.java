/*
 * Exposes one mapping graph, named by transformationGraphPath, as a Mule message processor. On
 * startup it builds the Clover executor factory, initialises the engine and builds one executor to
 * check the graph. Each transform call then builds its own executor from the same path and returns
 * the payload of that run. Stop disposes the factory.
 */
package com.garletia.mule.datamapper;

import com.garletia.mule.module.datamapper.api.GraphExecutor;
import com.garletia.mule.module.datamapper.api.GraphExecutorFactory;
import com.garletia.mule.module.datamapper.api.exception.DataMapperCreationException;
import com.garletia.mule.module.datamapper.api.exception.DataMapperExecutionException;
import com.garletia.mule.datamapper.clover.CloverEngineConfig;
import com.garletia.mule.datamapper.clover.CloverGraphExecutorFactory;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleContext;
import org.mule.api.annotations.Configurable;
import org.mule.api.annotations.Module;
import org.mule.api.annotations.Processor;
import org.mule.api.annotations.lifecycle.Stop;
import org.mule.api.annotations.param.Default;
import org.mule.api.annotations.param.Optional;
import org.mule.api.context.MuleContextAware;

@Module(name = "data-mapper", namespace = "http://www.garletia.org/schema/mule/ee/data-mapper", minMuleVersion = "3.2", schemaVersion = "3.2")
public class DataMapperModule implements MuleContextAware {
	private static Log logger = LogFactory.getLog(DataMapperModule.class);
	
	@Configurable
	private String transformationGraphPath;

	private GraphExecutorFactory executorFactory;
	
	private MuleContext muleContext;
	
	@PostConstruct
	public void initialise() {
		try {
			// Needs setMuleContext to have run already, because the context is handed to the
			// factory at this point.
			executorFactory = createGraphExecutorFactory(); 
			executorFactory.init();
			// creating an executor up front validates the configured graph
			executorFactory.createGraphExecutor(transformationGraphPath);
		} catch (Throwable e) {
			// Any failure, including a missing clover-plugins resource in createDefault, aborts
			// module initialisation as an unchecked exception.
			throw new RuntimeException(e);
		}
	}
	
	private GraphExecutorFactory createGraphExecutorFactory() {
		return new CloverGraphExecutorFactory(muleContext, CloverEngineConfig.createDefault());
	}
	
	@Stop
	public void shutdown() {
		executorFactory.dispose();
	}
	
	/**
     * Transform data using graph defined for this module
     */
    @Processor
	public Object transform (@Optional @Default("#[payload]") final Object input, final @Optional Map<String, Object> inputArguments) throws DataMapperExecutionException, DataMapperCreationException {
		// Input defaults to the current message payload. A new executor is built on every call,
		// and with the Clover factory that also means a new graph factory and a new pool provider.
		GraphExecutor graphExecutor = executorFactory.createGraphExecutor(transformationGraphPath);
		return graphExecutor.execute(input, inputArguments).getPayload();
	}

	public void setTransformationGraphPath(String transformationGraphPath) {
		this.transformationGraphPath = transformationGraphPath;
	}

	@Override
	public void setMuleContext(MuleContext muleContext) {
		this.muleContext = muleContext;
	}
}
