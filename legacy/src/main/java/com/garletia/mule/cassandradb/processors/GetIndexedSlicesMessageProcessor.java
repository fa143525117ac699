/*
 * Runs the connector's getIndexedSlices call as a Mule message processor. Eight operation
 * arguments are stored as raw objects through the setters and resolved against the current event
 * only when a message arrives. Each resolved argument is then passed to
 * CassandraDBConnector.getIndexedSlices inside the process template supplied by the connection
 * manager, and the call's return value becomes the new message payload. Every argument field is
 * paired with an underscore-prefixed field whose declared type, read by reflection, is the
 * conversion target for that argument. The metadata methods report no input type and a fixed
 * Object output type, and they delegate key lookups to the connection manager, turning errors into
 * failed Results.
 */
package com.garletia.mule.cassandradb.processors;

import com.garletia.mule.cassandradb.CassandraDBConnector;
import com.garletia.mule.cassandradb.api.IndexExpresion;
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

/**
 * Processor that executes operation getIndexedSlices
 * 
 */

public class GetIndexedSlicesMessageProcessor
    extends AbstractConnectedProcessor
    implements MessageProcessor, OperationMetaDataEnabled
{

    /**
     * Each raw field holds whatever its setter received and is resolved again for every event.
     * Only the declared type of the underscore field after it (String, boolean, int or
     * List<IndexExpresion>) is used, as the target type in doProcess; its value is not read here.
     * Renaming or removing an underscore field makes getDeclaredField throw NoSuchFieldException
     * on every message.
     */
    protected Object columnParent;
    protected String _columnParentType;
    protected Object start;
    protected String _startType;
    protected Object finish;
    protected String _finishType;
    protected Object reversed;
    protected boolean _reversedType;
    protected Object count;
    protected int _countType;
    protected Object clauseCount;
    protected int _clauseCountType;
    protected Object clauseStartKey;
    protected String _clauseStartKeyType;
    protected Object expressionList;
    /**
     * The generic declaration matters: getGenericType returns the parameterized
     * List<IndexExpresion> rather than plain List, so the target passed to the conversion also
     * carries the element type.
     */
    protected List<IndexExpresion> _expressionListType;

    public GetIndexedSlicesMessageProcessor(String operationName) {
        super(operationName);
    }

    /**
     * Nothing is prepared here because arguments are resolved only in doProcess.
     */
    public void initialise()
        throws InitialisationException
    {
    }

    /**
     * Start
     *
     * @throws org.mule.api.MuleException 
     */
    @Override
    public void start()
        throws MuleException
    {
        // The lifecycle methods only delegate to the parent class; this class holds no resources
        // of its own to start or release.
        super.start();
    }

    /**
     * Stop
     *
     * @throws org.mule.api.MuleException 
     */
    @Override
    public void stop()
        throws MuleException
    {
        super.stop();
    }

    /**
     * Dispose
     */
    @Override
    public void dispose() {
        super.dispose();
    }

    
    /**
     * Set Finish
     * 
     * @param value Value to set
     */
    public void setFinish(Object value) {
        // The setters store the value untouched, with no type check, so a value of the wrong type
        // only shows up when doProcess casts the evaluated result.
        this.finish = value;
    }
    
    /**
     * Set Count
     * 
     * @param value Value to set
     */
    public void setCount(Object value) {
        this.count = value;
    }
    
    /**
     * Set Clause Count
     * 
     * @param value Value to set
     */
    public void setClauseCount(Object value) {
        this.clauseCount = value;
    }
    
    /**
     * Set Start
     * 
     * @param value Value to set
     */
    public void setStart(Object value) {
        this.start = value;
    }
    
    /**
     * Set Expression List
     * 
     * @param value Value to set
     */
    public void setExpressionList(Object value) {
        // This may be any object, but it must evaluate to a List; a non-List fails the cast in
        // doProcess, while a List with the wrong element type passes that unchecked cast.
        this.expressionList = value;
    }
    
    /**
     * Set Clause Start Key
     * 
     * @param value Value to set
     */
    public void setClauseStartKey(Object value) {
        this.clauseStartKey = value;
    }
    
    /**
     * Set Column Parent
     * 
     * @param value Value to set
     */
    public void setColumnParent(Object value) {
        this.columnParent = value;
    }
    
    /**
     * Set Reversed
     * 
     * @param value Value to set
     */
    public void setReversed(Object value) {
        this.reversed = value;
    }
    

    /**
     * Looks up the connection manager, evaluates all eight arguments against the event, runs the
     * query through the manager's process template, and stores the result as the payload of the
     * same event, which is returned. Any exception, including a missing paired field or a failed
     * cast, reaches the caller unchanged.
     */
    public MuleEvent doProcess(MuleEvent event)
        throws Exception
    {
        Object moduleObject = null;
        try {
            // The manager is looked up before any argument is evaluated, so a lookup failure stops
            // processing before any argument expression runs.
            moduleObject = findOrCreate(CassandraDBConnectorConnectionManager.class, false, event);
            // Arguments are evaluated in field order, each with its paired field's generic type as
            // the target and then cast. For example, reversed targets boolean.class and is cast to
            // Boolean, and count and clauseCount target int.class and are cast to Integer. A
            // result of the wrong type throws ClassCastException here, before the connector is
            // called.
            String _transformedColumnParent = ((String) evaluateAndTransform(getMuleContext(), event, GetIndexedSlicesMessageProcessor.class.getDeclaredField("_columnParentType").getGenericType(), null, this.columnParent));
            String _transformedStart = ((String) evaluateAndTransform(getMuleContext(), event, GetIndexedSlicesMessageProcessor.class.getDeclaredField("_startType").getGenericType(), null, this.start));
            String _transformedFinish = ((String) evaluateAndTransform(getMuleContext(), event, GetIndexedSlicesMessageProcessor.class.getDeclaredField("_finishType").getGenericType(), null, this.finish));
            Boolean _transformedReversed = ((Boolean) evaluateAndTransform(getMuleContext(), event, GetIndexedSlicesMessageProcessor.class.getDeclaredField("_reversedType").getGenericType(), null, this.reversed));
            Integer _transformedCount = ((Integer) evaluateAndTransform(getMuleContext(), event, GetIndexedSlicesMessageProcessor.class.getDeclaredField("_countType").getGenericType(), null, this.count));
            Integer _transformedClauseCount = ((Integer) evaluateAndTransform(getMuleContext(), event, GetIndexedSlicesMessageProcessor.class.getDeclaredField("_clauseCountType").getGenericType(), null, this.clauseCount));
            String _transformedClauseStartKey = ((String) evaluateAndTransform(getMuleContext(), event, GetIndexedSlicesMessageProcessor.class.getDeclaredField("_clauseStartKeyType").getGenericType(), null, this.clauseStartKey));
            List<IndexExpresion> _transformedExpressionList = ((List<IndexExpresion> ) evaluateAndTransform(getMuleContext(), event, GetIndexedSlicesMessageProcessor.class.getDeclaredField("_expressionListType").getGenericType(), null, this.expressionList));

            // The manager must also be a ProcessAdapter, and the callback receives the object it
            // works on from the template that the manager supplies.
            ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter<Object> ) moduleObject).getProcessTemplate();
            // The template receives the callback, this processor and the event. The transformed
            // locals are captured by the anonymous class, so they must stay effectively final.
            final Object resultPayload = processTemplate.execute(
                new ProcessCallback<Object, Object>() {


                    @SuppressWarnings("unchecked")
                    public List<Class<? extends Exception>> getManagedExceptions() {
                        return null;
                    }

                    public boolean isProtected() {
                        return false;
                    }

                    public Object process(Object object)
                        throws Exception
                    {
                        // The eight arguments are passed in the connector method's parameter
                        // order, which differs from the order of the setters above.
                        return ((CassandraDBConnector) object).getIndexedSlices(_transformedColumnParent, _transformedStart, _transformedFinish, _transformedReversed, _transformedCount, _transformedClauseCount, _transformedClauseStartKey, _transformedExpressionList);
                    }

                }
                , this, event);
            // The event is changed in place: its payload is replaced by whatever the query
            // returned, and the same event instance is returned.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
            throw e;
        }
    }


    /**
     * Retrieves the type for each input metadata key
     * that this processor supports
     * 
     * @return MetaData containing the retrieved object type
     */
    public org.mule.common.Result<MetaData> getInputMetaData() {
        // Reports success with no metadata, so this operation declares no input type.
        return new org.mule.common.DefaultResult<MetaData>(null, org.mule.common.Result.Status.SUCCESS);
    }

    /**
     * Retrieves the type for each output metadata key
     * that this processor supports
     * 
     * @param inputMetadata retrieved from input
     * @return MetaData containing the retrieved object type
     */
    public org.mule.common.Result<MetaData> getOutputMetaData(MetaData inputMetadata) {
        // The input metadata is ignored, and the output is always described as Object.
        return new org.mule.common.DefaultResult<MetaData>(new DefaultMetaData(getPojoOrSimpleModel(Object.class)));
    }

    /**
     * Chooses the model from the data type that the factory assigns to the class: a POJO type gets
     * a POJO model built from the class, and any other type gets a simple model of that data type.
     */
    private MetaDataModel getPojoOrSimpleModel(Class clazz) {
        DataType dataType = DataTypeFactory.getInstance().getDataType(clazz);
        if (DataType.POJO.equals(dataType)) {
            return new DefaultPojoMetaDataModel(clazz);
        } else {
            return new DefaultSimpleMetaDataModel(dataType);
        }
    }

    /**
     * Retrieves the metadata for the given key
     * 
     * This operation validates the metadata key type and the ConnectionManager
     * type, transform them to their correct type, and then execute the
     * generic process for metadata.
     * 
     * @param metaDataKey The key that will determine which metadata is required
     * @return MetaData containing the retrieved object type
     */
    public org.mule.common.Result<MetaData> getGenericMetaData(MetaDataKey metaDataKey) {
        // Never throws; every outcome, including a failed lookup, comes back as a Result.
        ConnectorMetaDataEnabled connector;
        org.mule.common.Result<MetaData> metadata;
        try {
            // Unlike doProcess, the lookup passes true and no event. A manager that is not
            // ConnectorMetaDataEnabled fails this cast and reaches the ClassCastException branch,
            // while a ClassCastException raised inside getMetaData is caught by the inner handler
            // instead.
            connector = ((ConnectorMetaDataEnabled) findOrCreate(CassandraDBConnectorConnectionManager.class, true, null));
            try {
                metadata = connector.getMetaData(metaDataKey);
                // A failure reported by the connector is returned as it is, keeping its own
                // message.
                if (org.mule.common.Result.Status.FAILURE.equals(metadata.getStatus())) {
                    return metadata;
                }
                // A success with no content is turned into a failure, so a successful result
                // always holds a non-null MetaData.
                if (metadata.get() == null) {
                    return new org.mule.common.DefaultResult<MetaData>(null, org.mule.common.Result.Status.FAILURE, "There was an error processing metadata at CassandraDBConnector at getIndexedSlices retrieving was successful but result is null");
                } else {
                    return metadata;
                }
            } catch (Exception e) {
                // The exception is wrapped as an unspecified failure that keeps its message and
                // its cause.
                return new org.mule.common.DefaultResult<MetaData>(null, org.mule.common.Result.Status.FAILURE, e.getMessage(), org.mule.common.FailureType.UNSPECIFIED, e);
            }
        } catch (ClassCastException cast) {
            return new org.mule.common.DefaultResult<MetaData>(null, org.mule.common.Result.Status.FAILURE, "There was an error getting metadata, there was no connection manager available. Maybe you're trying to use metadata from an Oauth connector");
        } catch (ConfigurationException e) {
            // The outer handlers all build the same kind of failure from lookup errors and differ
            // only in the exception type they catch.
            return new org.mule.common.DefaultResult<MetaData>(null, org.mule.common.Result.Status.FAILURE, e.getMessage(), org.mule.common.FailureType.UNSPECIFIED, e);
        } catch (RegistrationException e) {
            return new org.mule.common.DefaultResult<MetaData>(null, org.mule.common.Result.Status.FAILURE, e.getMessage(), org.mule.common.FailureType.UNSPECIFIED, e);
        } catch (IllegalAccessException e) {
            return new org.mule.common.DefaultResult<MetaData>(null, org.mule.common.Result.Status.FAILURE, e.getMessage(), org.mule.common.FailureType.UNSPECIFIED, e);
        } catch (InstantiationException e) {
            return new org.mule.common.DefaultResult<MetaData>(null, org.mule.common.Result.Status.FAILURE, e.getMessage(), org.mule.common.FailureType.UNSPECIFIED, e);
        } catch (Exception e) {
            return new org.mule.common.DefaultResult<MetaData>(null, org.mule.common.Result.Status.FAILURE, e.getMessage(), org.mule.common.FailureType.UNSPECIFIED, e);
        }
    }


}
