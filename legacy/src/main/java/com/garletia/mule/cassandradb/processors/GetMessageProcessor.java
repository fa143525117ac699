/*
 * Runs the connector's get call as a Mule message processor. The row key, column path and column
 * serializers are stored raw through the setters and resolved against each incoming event. The
 * resolved values are then handed to CassandraDBConnector.get inside the process template of the
 * connection manager, and the call's result replaces the message payload. Each argument field has
 * an underscore-prefixed companion whose declared type, read by reflection, is the target type for
 * resolving it. The metadata methods declare no input type and an Object output type, and they
 * delegate key lookups to the connection manager.
 */
package com.garletia.mule.cassandradb.processors;

import com.garletia.mule.cassandradb.CassandraDBConnector;
import com.garletia.mule.cassandradb.ColumnSerializer;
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
 * Processor that executes operation get
 * 
 */

public class GetMessageProcessor
    extends AbstractConnectedProcessor
    implements MessageProcessor, OperationMetaDataEnabled
{

    /**
     * Each raw field holds the configured value as received, and the underscore field after it
     * contributes only its declared type, via getDeclaredField, as the conversion target; its
     * value is not read here. Renaming an underscore field breaks doProcess with
     * NoSuchFieldException.
     */
    protected Object rowKey;
    protected String _rowKeyType;
    protected Object columnPath;
    protected String _columnPathType;
    protected Object columnSerializers;
    /**
     * The parameterized type List<ColumnSerializer> is what getGenericType returns, so the element
     * type is part of the target passed to the conversion.
     */
    protected List<ColumnSerializer> _columnSerializersType;

    public GetMessageProcessor(String operationName) {
        super(operationName);
    }

    /**
     * Initialisation does nothing; all argument work happens per message in doProcess.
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
        // The lifecycle methods only forward to the parent class.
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
     * Set Column Serializers
     * 
     * @param value Value to set
     */
    public void setColumnSerializers(Object value) {
        // The value is stored without checks; its type is only tested when doProcess casts the
        // evaluated result.
        this.columnSerializers = value;
    }
    
    /**
     * Set Column Path
     * 
     * @param value Value to set
     */
    public void setColumnPath(Object value) {
        this.columnPath = value;
    }
    
    /**
     * Set Row Key
     * 
     * @param value Value to set
     */
    public void setRowKey(Object value) {
        this.rowKey = value;
    }
    

    /**
     * Looks up the connection manager, resolves the three arguments against the event, runs get
     * through the manager's process template, and puts the result on the event's message, then
     * returns that same event. Exceptions are passed on to the caller unchanged.
     */
    public MuleEvent doProcess(MuleEvent event)
        throws Exception
    {
        Object moduleObject = null;
        try {
            // The lookup comes first, so no argument is evaluated if no manager can be obtained
            // for this event.
            moduleObject = findOrCreate(CassandraDBConnectorConnectionManager.class, false, event);
            // Both string arguments target String, taken from their paired fields, and are cast
            // back to String; an evaluated value of another type throws ClassCastException before
            // the connector is reached.
            String _transformedRowKey = ((String) evaluateAndTransform(getMuleContext(), event, GetMessageProcessor.class.getDeclaredField("_rowKeyType").getGenericType(), null, this.rowKey));
            String _transformedColumnPath = ((String) evaluateAndTransform(getMuleContext(), event, GetMessageProcessor.class.getDeclaredField("_columnPathType").getGenericType(), null, this.columnPath));
            // This cast is unchecked: a non-List fails here, but a List holding objects other than
            // ColumnSerializer passes and fails only where an element is used.
            List<ColumnSerializer> _transformedColumnSerializers = ((List<ColumnSerializer> ) evaluateAndTransform(getMuleContext(), event, GetMessageProcessor.class.getDeclaredField("_columnSerializersType").getGenericType(), null, this.columnSerializers));

            // The manager must also be a ProcessAdapter, because its template is what runs the
            // callback and supplies the connector object to it.
            ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter<Object> ) moduleObject).getProcessTemplate();
            // The anonymous callback captures the transformed locals, so they must remain
            // effectively final.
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
                        // The object handed in by the template is cast to CassandraDBConnector,
                        // and the three resolved arguments are passed in the order row key, column
                        // path, serializers.
                        return ((CassandraDBConnector) object).get(_transformedRowKey, _transformedColumnPath, _transformedColumnSerializers);
                    }

                }
                , this, event);
            // The payload is replaced by whatever get returned; the event is modified in place
            // rather than copied.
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
        // Reports success without metadata, so this operation declares no input type.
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
        // The input metadata is not used, and the output type is always Object.
        return new org.mule.common.DefaultResult<MetaData>(new DefaultMetaData(getPojoOrSimpleModel(Object.class)));
    }

    /**
     * Builds a POJO model from the class when the factory classifies it as POJO; otherwise it
     * builds a simple model of the reported data type.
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
        // Returns a Result in every case and never throws.
        ConnectorMetaDataEnabled connector;
        org.mule.common.Result<MetaData> metadata;
        try {
            // The lookup passes true and no event, unlike doProcess. If the manager is not
            // ConnectorMetaDataEnabled, this cast lands in the ClassCastException branch below.
            connector = ((ConnectorMetaDataEnabled) findOrCreate(CassandraDBConnectorConnectionManager.class, true, null));
            try {
                metadata = connector.getMetaData(metaDataKey);
                // A connector failure is returned unchanged, with its own message.
                if (org.mule.common.Result.Status.FAILURE.equals(metadata.getStatus())) {
                    return metadata;
                }
                // A success without content becomes a failure, so a success always carries a
                // non-null MetaData.
                if (metadata.get() == null) {
                    return new org.mule.common.DefaultResult<MetaData>(null, org.mule.common.Result.Status.FAILURE, "There was an error processing metadata at CassandraDBConnector at get retrieving was successful but result is null");
                } else {
                    return metadata;
                }
            } catch (Exception e) {
                // Errors from the connector's metadata lookup become unspecified failures that
                // keep the message and the cause.
                return new org.mule.common.DefaultResult<MetaData>(null, org.mule.common.Result.Status.FAILURE, e.getMessage(), org.mule.common.FailureType.UNSPECIFIED, e);
            }
        } catch (ClassCastException cast) {
            return new org.mule.common.DefaultResult<MetaData>(null, org.mule.common.Result.Status.FAILURE, "There was an error getting metadata, there was no connection manager available. Maybe you're trying to use metadata from an Oauth connector");
        } catch (ConfigurationException e) {
            // These handlers turn each lookup error into the same form of failure, keeping its
            // message and cause.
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
