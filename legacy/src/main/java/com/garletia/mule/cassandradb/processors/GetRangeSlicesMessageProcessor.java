/*
 * Runs the connector's getRangeSlices call as a Mule message processor. Ten arguments are kept raw
 * through the setters, resolved against each event in doProcess, and passed to
 * CassandraDBConnector.getRangeSlices through the process template that the connection manager
 * provides. The call's return value becomes the payload of the same event. Every argument field is
 * paired with an underscore-prefixed field whose declared type, read by reflection, is the target
 * type for its conversion. The metadata methods declare no input type and a fixed Object output
 * type, and they forward key lookups to the connection manager, turning every error into a failed
 * Result.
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
 * Processor that executes operation getRangeSlices
 * 
 */

public class GetRangeSlicesMessageProcessor
    extends AbstractConnectedProcessor
    implements MessageProcessor, OperationMetaDataEnabled
{

    /**
     * Each raw field keeps the setter's value and is resolved afresh for each event. The
     * underscore field following it contributes only its declared type (String, boolean or int) as
     * the conversion target; its value is never read here, and renaming it makes getDeclaredField
     * fail with NoSuchFieldException on every message.
     */
    protected Object columnParent;
    protected String _columnParentType;
    protected Object start;
    protected String _startType;
    protected Object finish;
    protected String _finishType;
    protected Object reversed;
    /**
     * A primitive declared type yields boolean.class as the target, while the evaluated result is
     * cast to the boxed Boolean.
     */
    protected boolean _reversedType;
    protected Object count;
    protected int _countType;
    protected Object startKey;
    protected String _startKeyType;
    protected Object endKey;
    protected String _endKeyType;
    protected Object startToken;
    protected String _startTokenType;
    protected Object endToken;
    protected String _endTokenType;
    protected Object keyRangeCount;
    /**
     * Like count, this declares int, so its evaluated result is cast to Integer in doProcess.
     */
    protected int _keyRangeCountType;

    public GetRangeSlicesMessageProcessor(String operationName) {
        super(operationName);
    }

    /**
     * Nothing is set up here; every argument is resolved per message.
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
        // The lifecycle methods only hand over to the parent class, since this processor owns
        // nothing it must start or release itself.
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
     * Set End Key
     * 
     * @param value Value to set
     */
    public void setEndKey(Object value) {
        // The setters store values as given, without any check, so type problems surface only at
        // the casts in doProcess.
        this.endKey = value;
    }
    
    /**
     * Set Finish
     * 
     * @param value Value to set
     */
    public void setFinish(Object value) {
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
     * Set Start
     * 
     * @param value Value to set
     */
    public void setStart(Object value) {
        this.start = value;
    }
    
    /**
     * Set Key Range Count
     * 
     * @param value Value to set
     */
    public void setKeyRangeCount(Object value) {
        this.keyRangeCount = value;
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
     * Set End Token
     * 
     * @param value Value to set
     */
    public void setEndToken(Object value) {
        this.endToken = value;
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
     * Set Start Key
     * 
     * @param value Value to set
     */
    public void setStartKey(Object value) {
        this.startKey = value;
    }
    
    /**
     * Set Start Token
     * 
     * @param value Value to set
     */
    public void setStartToken(Object value) {
        this.startToken = value;
    }
    

    /**
     * Looks up the connection manager, resolves the ten arguments against the event in field
     * order, runs getRangeSlices inside the manager's process template, and sets the result as the
     * payload of the event it returns. Any exception, from a missing paired field to a failed
     * cast, goes to the caller unchanged.
     */
    public MuleEvent doProcess(MuleEvent event)
        throws Exception
    {
        Object moduleObject = null;
        try {
            // The manager is looked up first, so none of the ten arguments is evaluated if the
            // lookup fails.
            moduleObject = findOrCreate(CassandraDBConnectorConnectionManager.class, false, event);
            // Each argument is evaluated with its paired field's generic type as the target and
            // then cast. For example, if count evaluates to the Integer 100, it passes the cast
            // and reaches getRangeSlices as 100; if it is still a String, the cast throws
            // ClassCastException before the connector is called.
            String _transformedColumnParent = ((String) evaluateAndTransform(getMuleContext(), event, GetRangeSlicesMessageProcessor.class.getDeclaredField("_columnParentType").getGenericType(), null, this.columnParent));
            String _transformedStart = ((String) evaluateAndTransform(getMuleContext(), event, GetRangeSlicesMessageProcessor.class.getDeclaredField("_startType").getGenericType(), null, this.start));
            String _transformedFinish = ((String) evaluateAndTransform(getMuleContext(), event, GetRangeSlicesMessageProcessor.class.getDeclaredField("_finishType").getGenericType(), null, this.finish));
            Boolean _transformedReversed = ((Boolean) evaluateAndTransform(getMuleContext(), event, GetRangeSlicesMessageProcessor.class.getDeclaredField("_reversedType").getGenericType(), null, this.reversed));
            Integer _transformedCount = ((Integer) evaluateAndTransform(getMuleContext(), event, GetRangeSlicesMessageProcessor.class.getDeclaredField("_countType").getGenericType(), null, this.count));
            String _transformedStartKey = ((String) evaluateAndTransform(getMuleContext(), event, GetRangeSlicesMessageProcessor.class.getDeclaredField("_startKeyType").getGenericType(), null, this.startKey));
            String _transformedEndKey = ((String) evaluateAndTransform(getMuleContext(), event, GetRangeSlicesMessageProcessor.class.getDeclaredField("_endKeyType").getGenericType(), null, this.endKey));
            String _transformedStartToken = ((String) evaluateAndTransform(getMuleContext(), event, GetRangeSlicesMessageProcessor.class.getDeclaredField("_startTokenType").getGenericType(), null, this.startToken));
            String _transformedEndToken = ((String) evaluateAndTransform(getMuleContext(), event, GetRangeSlicesMessageProcessor.class.getDeclaredField("_endTokenType").getGenericType(), null, this.endToken));
            // The arguments are resolved one by one, so an error in an earlier argument stops
            // evaluation before the later ones, such as keyRangeCount here, are evaluated.
            Integer _transformedKeyRangeCount = ((Integer) evaluateAndTransform(getMuleContext(), event, GetRangeSlicesMessageProcessor.class.getDeclaredField("_keyRangeCountType").getGenericType(), null, this.keyRangeCount));

            // The manager has to be a ProcessAdapter; its template runs the callback and supplies
            // the object that the callback casts to the connector.
            ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter<Object> ) moduleObject).getProcessTemplate();
            // The template receives the callback, this processor and the event. The transformed
            // locals are captured by the anonymous class and must stay effectively final.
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
                        // The ten resolved values are passed in the connector method's parameter
                        // order: the column range and its direction and count first, then the key
                        // bounds, the token bounds and the key range count. This order differs
                        // from the order of the setters.
                        return ((CassandraDBConnector) object).getRangeSlices(_transformedColumnParent, _transformedStart, _transformedFinish, _transformedReversed, _transformedCount, _transformedStartKey, _transformedEndKey, _transformedStartToken, _transformedEndToken, _transformedKeyRangeCount);
                    }

                }
                , this, event);
            // The event is changed in place: the query result, whatever its type, becomes the
            // message payload, and the same event is returned.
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
        // Reports success with no metadata, so no input type is declared for this operation.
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
        // The input metadata plays no part, and the output is always described through
        // Object.class.
        return new org.mule.common.DefaultResult<MetaData>(new DefaultMetaData(getPojoOrSimpleModel(Object.class)));
    }

    /**
     * Uses the data type that the factory reports for the class: POJO gets a POJO model built from
     * the class, and any other data type gets a simple model of that type.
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
        // Never throws; every path ends in a returned Result.
        ConnectorMetaDataEnabled connector;
        org.mule.common.Result<MetaData> metadata;
        try {
            // Unlike doProcess, this lookup passes true and no event. A manager that is not
            // ConnectorMetaDataEnabled fails this cast and reaches the ClassCastException branch,
            // whereas a ClassCastException raised inside getMetaData is caught by the inner
            // handler.
            connector = ((ConnectorMetaDataEnabled) findOrCreate(CassandraDBConnectorConnectionManager.class, true, null));
            try {
                metadata = connector.getMetaData(metaDataKey);
                // A failure from the connector is passed back untouched, with its own message.
                if (org.mule.common.Result.Status.FAILURE.equals(metadata.getStatus())) {
                    return metadata;
                }
                // An empty success is converted into a failure, so a successful result here always
                // holds a non-null MetaData.
                if (metadata.get() == null) {
                    return new org.mule.common.DefaultResult<MetaData>(null, org.mule.common.Result.Status.FAILURE, "There was an error processing metadata at CassandraDBConnector at getRangeSlices retrieving was successful but result is null");
                } else {
                    return metadata;
                }
            } catch (Exception e) {
                // Errors from the connector's metadata call become unspecified failures that keep
                // their message and their cause.
                return new org.mule.common.DefaultResult<MetaData>(null, org.mule.common.Result.Status.FAILURE, e.getMessage(), org.mule.common.FailureType.UNSPECIFIED, e);
            }
        } catch (ClassCastException cast) {
            // This branch covers only the cast of the looked-up manager, and it reports a fixed
            // message with no cause attached.
            return new org.mule.common.DefaultResult<MetaData>(null, org.mule.common.Result.Status.FAILURE, "There was an error getting metadata, there was no connection manager available. Maybe you're trying to use metadata from an Oauth connector");
        } catch (ConfigurationException e) {
            // The remaining handlers wrap lookup errors in the same way and differ only in the
            // exception type they catch.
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
