/*
 * Deletes a column through the connector's remove operation as a Mule flow step. doProcess locates
 * the module object through its connection manager and converts the row key and column path
 * expressions of the current event to strings. It then has the module's process template run a
 * callback that calls remove with them. Nothing comes back into the message: the callback yields
 * null and the original event is returned. The operation is described to tooling as taking no
 * input metadata and producing void. Generic metadata is fetched from the connection manager with
 * all errors wrapped in FAILURE results.
 */
package com.garletia.mule.cassandradb.processors;

import com.garletia.mule.cassandradb.CassandraDBConnector;
import com.garletia.mule.cassandradb.connectivity.CassandraDBConnectorConnectionManager;

import java.util.List;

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

public class RemoveMessageProcessor extends AbstractConnectedProcessor implements MessageProcessor, OperationMetaDataEnabled
{

    /**
     * Unresolved row key; setRowKey stores it as given and doProcess converts it per event.
     */
    protected Object rowKey;
    /**
     * Holds no value. Its declared String type, read reflectively in doProcess, tells
     * evaluateAndTransform what rowKey should become, so the field name must match the string
     * literal used there.
     */
    protected String _rowKeyType;

    protected Object columnPath;
    /**
     * Type carrier for columnPath, read by name like _rowKeyType.
     */
    protected String _columnPathType;

    public RemoveMessageProcessor(String operation)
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
    
    public void setColumnPath(Object value) 
   { 
       this.columnPath = value; 
   }

    public void setRowKey(Object value) 
   { 
       this.rowKey = value; 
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
    	    // Must yield an object that is also a ProcessAdapter, since the template is taken from
    	    // it below.
    	    moduleObject = findOrCreate(CassandraDBConnectorConnectionManager.class,false,event);
    	    // Converted per event; the String cast expects evaluateAndTransform to have produced a
    	    // String for the declared target type.
    	    final String _transformedRowKey = (String) evaluateAndTransform(getMuleContext(), event, RemoveMessageProcessor.class.getDeclaredField("_rowKeyType").getGenericType(), null, rowKey);
    	    final String _transformedColumnPath = (String) evaluateAndTransform(getMuleContext(), event, RemoveMessageProcessor.class.getDeclaredField("_columnPathType").getGenericType(), null, columnPath);
    	    
    		// The template, not this class, decides which connector instance the callback gets and
    		// how the call is run.
    		ProcessTemplate<Object,Object> processTemplate = ((ProcessAdapter)moduleObject).getProcessTemplate();
    	
    		processTemplate.execute(new ProcessCallback<Object,Object>(){

    			public List<Class<? extends Exception>> getManagedExceptions()
    			{
    				return null;
    			}

    			public boolean isProtected(){return false;}

    			// Calls remove on the connector instance supplied by the template; any return
    			// value is discarded and null is given back.
    			public Object process(Object object) throws Exception { 
    				((CassandraDBConnector)object).remove(_transformedRowKey, _transformedColumnPath);
    				return null;
    			}    		
        	}

    	      , this, event);

    		// The event passes through unchanged; the payload keeps whatever it held before.
    		return event;
    	    
    	} catch (Exception e) {
    		
    		// Any exception from lookup, field reflection, conversion or remove reaches the caller
    		// as thrown.
    		throw e;
     	}    
    }


    
    public Result<MetaData> getInputMetaData(){

    	// Input metadata is a SUCCESS result holding null, so no input shape is declared.
    	return (Result<MetaData>) new DefaultResult(null,Result.Status.SUCCESS);

    }

    public Result<MetaData> getOutputMetaData(MetaData inputMetadata)
    {

    	// Output described from void.class, matching an operation that returns nothing to the
    	// message.
    	return (Result<MetaData>) new DefaultResult( new DefaultMetaData(getPojoOrSimpleModel(void.class)) );

    }

    /**
     * Returns a POJO model if DataTypeFactory classifies clazz as POJO, otherwise a simple model
     * of the reported DataType.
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
			// true and a null event here, unlike doProcess; a manager that does not implement
			// ConnectorMetaDataEnabled fails this cast and lands in the ClassCastException catch.
			ConnectorMetaDataEnabled connector = (ConnectorMetaDataEnabled) findOrCreate(CassandraDBConnectorConnectionManager.class,true,null);
	
			try 
	        {
	        	Result<MetaData> metadata =  connector.getMetaData(metaDataKey);
	        	// A FAILURE from the connector is returned untouched; only a success is checked
	        	// further for null content.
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
	        			// Success without data counts as a failure here, and the message names the
	        			// remove operation.
	        			return (Result<MetaData>) new DefaultResult(null,Result.Status.FAILURE, "There was an error processing metadata at CassandraDBConnector at remove retrieving was successful but result is null");	
	        		}
	        	}
			} 
	        catch (Exception e) 
			{
	        	// Exceptions from getMetaData become FAILURE results with the message and cause
	        	// kept.
	        	return (Result<MetaData>) new DefaultResult(null,Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e);
			}
		} 
	    catch (ClassCastException cast)
	    {
	    	// Specific to the failed cast above; the fixed message points at a missing connection
	    	// manager.
	    	return (Result<MetaData>) new DefaultResult(null,Result.Status.FAILURE, "There was an error getting metadata, there was no connection manager available. Maybe you're trying to use metadata from an Oauth connector");
	    }
		catch (ConfigurationException e) 
		{
			// The typed catches below each produce the same FAILURE shape as the closing catch of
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
