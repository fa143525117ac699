/*
 * Adds a column family to Cassandra from a Thrift CfDef as a Mule flow step, and puts the
 * connector's answer into the message payload. doProcess finds the module object through its
 * connection manager and evaluates the configured definition for the current event into a CfDef.
 * It then has the module's process template run a callback that calls
 * systemAddColumnFamilyFromObject. Whatever the template returns becomes the new payload, and the
 * same event is returned. Output metadata is declared as String, input metadata as none, and
 * generic metadata comes from the connection manager with errors reported as FAILURE results.
 */
package com.garletia.mule.cassandradb.processors;

import com.garletia.mule.cassandradb.CassandraDBConnector;
import com.garletia.mule.cassandradb.connectivity.CassandraDBConnectorConnectionManager;

import java.util.List;

import org.apache.cassandra.thrift.CfDef;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.config.ConfigurationException;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.registry.RegistrationException;
import org.mule.common.DefaultResult;
import org.mule.common.FailureType;
import org.mule.common.Result;
import org.mule.common.metadata.ConnectorMetaDataEnabled;
import org.mule.common.metadata.DefaultMetaData;
import org.mule.common.metadata.DefaultPojoMetaDataModel;
import org.mule.common.metadata.DefaultSimpleMetaDataModel;
import org.mule.common.metadata.MetaData;
import org.mule.common.metadata.MetaDataKey;
import org.mule.common.metadata.MetaDataModel;
import org.mule.common.metadata.OperationMetaDataEnabled;
import org.mule.common.metadata.datatype.DataType;
import org.mule.common.metadata.datatype.DataTypeFactory;
import org.mule.security.oauth.callback.ProcessCallback;

public class SystemAddColumnFamilyFromObjectMessageProcessor extends AbstractConnectedProcessor implements MessageProcessor, OperationMetaDataEnabled
{

    /**
     * Column family definition as given to setCfDefinition; converted to a CfDef per event in
     * doProcess.
     */
    protected Object cfDefinition;
    /**
     * Never assigned. Its declared type, CfDef, is read reflectively and tells
     * evaluateAndTransform what to build from cfDefinition, so the field name must stay in step
     * with the getDeclaredField literal.
     */
    protected CfDef _cfDefinitionType;

    public SystemAddColumnFamilyFromObjectMessageProcessor(String operation)
    {
        super(operation);
    }

    public void initialise() throws InitialisationException
    {
    }

    @Override
    public void start() throws MuleException
    {
        super.start();
    }

    @Override
    public void stop() throws MuleException
    {
        super.stop();
    }
    
    @Override
    public void dispose()
    {
        super.dispose();
    }
    
    public void setCfDefinition(Object value) 
   { 
       this.cfDefinition = value; 
   }


    /**
     * Custom process method.
     *
     * @param event the current event being proccessed
     * @return returns the result of the message processor execution
     */
    public MuleEvent doProcess(final MuleEvent event) throws Exception
    {

    	Object moduleObject = null;
    	try {
    	    // The module object must also be a ProcessAdapter, because the template is taken from
    	    // it below.
    	    moduleObject = findOrCreate(CassandraDBConnectorConnectionManager.class,false,event);
    	    // The cast expects evaluation to yield a CfDef, the type reflected from
    	    // _cfDefinitionType.
    	    final CfDef _transformedCfDefinition = (CfDef) evaluateAndTransform(getMuleContext(), event, SystemAddColumnFamilyFromObjectMessageProcessor.class.getDeclaredField("_cfDefinitionType").getGenericType(), null, cfDefinition);
    	    
    		ProcessTemplate<Object,Object> processTemplate = ((ProcessAdapter)moduleObject).getProcessTemplate();
    	
    		// Unlike the void operations, the template's return value is kept, because it becomes
    		// the payload.
    		Object resultPayload = processTemplate.execute(new ProcessCallback<Object,Object>(){

    			public List<Class<? extends Exception>> getManagedExceptions()
    			{
    				return null;
    			}

    			public boolean isProtected(){return false;}

    			public Object process(Object object) throws Exception { 
    				// The connector's return value passes straight out through the template as
    				// resultPayload.
    				return ((CassandraDBConnector)object).systemAddColumnFamilyFromObject(_transformedCfDefinition);
    			}    		
        	}

    	      , this, event);

    		// Replaces the payload in place on the event's message; a null result leaves null as
    		// the payload.
    		event.getMessage().setPayload(resultPayload);
    		
    		return event;
    	    
    	} catch (Exception e) {
    		
    		// Lookup, reflection, conversion and connector failures propagate to the caller as
    		// thrown.
    		throw e;
     	}    
    }


    
    public Result<MetaData> getInputMetaData(){

    	// No input metadata is declared: SUCCESS with null content.
    	return (Result<MetaData>) new DefaultResult(null,Result.Status.SUCCESS);

    }

    public Result<MetaData> getOutputMetaData(MetaData inputMetadata)
    {

    	// String.class here, unlike the void operations, since a result is placed in the payload.
    	return (Result<MetaData>) new DefaultResult( new DefaultMetaData(getPojoOrSimpleModel(String.class)) );

    }

    /**
     * Chooses a POJO model when DataTypeFactory classifies clazz as POJO, otherwise a simple model
     * of its DataType.
     */
    private MetaDataModel getPojoOrSimpleModel(Class clazz)
    {
        DataType dataType = DataTypeFactory.getInstance().getDataType(clazz);

        if (DataType.POJO.equals(dataType))
        {
            return new DefaultPojoMetaDataModel(clazz);
        }
		else
		{
			return new DefaultSimpleMetaDataModel(dataType);
		}
	}

    public Result<MetaData> getGenericMetaData(MetaDataKey metaDataKey) 
    {
		try 
	    {
			// true and a null event, unlike doProcess; if the manager is not
			// ConnectorMetaDataEnabled, the cast throws into the ClassCastException catch.
			ConnectorMetaDataEnabled connector = (ConnectorMetaDataEnabled) findOrCreate(CassandraDBConnectorConnectionManager.class,true,null);
	
			try 
	        {
	        	Result<MetaData> metadata =  connector.getMetaData(metaDataKey);
	        	// A FAILURE from the connector is handed back as is; a success is then checked for
	        	// null content.
	        	if (Result.Status.FAILURE.equals(metadata.getStatus()))
	        	{
	    	      return metadata;
	        	}
	        	else
	        	{
	        		if (metadata.get() != null)
	        		{
	        			return metadata;
	        		}
	        		else
	        		{
	        			// A success carrying null becomes a FAILURE whose message names
	        			// systemAddColumnFamilyFromObject.
	        			return (Result<MetaData>) new DefaultResult(null,Result.Status.FAILURE, "There was an error processing metadata at CassandraDBConnector at systemAddColumnFamilyFromObject retrieving was successful but result is null");	
	        		}
	        	}
			} 
	        catch (Exception e) 
			{
	        	// Errors from getMetaData are reported through the result, keeping message and
	        	// cause.
	        	return (Result<MetaData>) new DefaultResult(null,Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e);
			}
		} 
	    catch (ClassCastException cast)
	    {
	    	// Reached only through the failed cast to ConnectorMetaDataEnabled.
	    	return (Result<MetaData>) new DefaultResult(null,Result.Status.FAILURE, "There was an error getting metadata, there was no connection manager available. Maybe you're trying to use metadata from an Oauth connector");
	    }
		catch (ConfigurationException e) 
		{
			// The typed catches below yield the same FAILURE shape as the final catch of
			// Exception.
			return (Result<MetaData>) new DefaultResult(null,Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e);
		} 
		catch (RegistrationException e) 
		{
			return (Result<MetaData>) new DefaultResult(null,Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e);
		} 
		catch (IllegalAccessException e) 
		{
			return (Result<MetaData>) new DefaultResult(null,Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e);
		} 
		catch (InstantiationException e) 
		{
			return (Result<MetaData>) new DefaultResult(null,Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e);
		}
		catch (Exception e) 
		{
			return (Result<MetaData>) new DefaultResult(null,Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e);
		}
   }
	    
}
