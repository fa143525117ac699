package org.apache.cassandra.thrift.transformers;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.cassandra.thrift.CfDef;
import org.apache.cassandra.thrift.ColumnDef;
import org.apache.cassandra.thrift.holders.CfDefExpressionHolder;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.transformer.DataType;
import org.mule.api.transformer.DiscoverableTransformer;
import org.mule.api.transformer.MessageTransformer;
import org.mule.api.transformer.TransformerException;
import org.mule.api.transformer.TransformerMessagingException;
import org.mule.config.i18n.CoreMessages;
import org.mule.devkit.processor.ExpressionEvaluatorSupport;
import org.mule.transformer.types.DataTypeFactory;

/**
 * Reflection and raw casts of evaluator results need these warnings suppressed.
 */
@SuppressWarnings({ "unused", "unchecked" })
public class CfDefExpressionHolderTransformer extends ExpressionEvaluatorSupport implements DiscoverableTransformer, MessageTransformer {
		
    // Starts at 1 and is returned unchanged unless set; it ranks this transformer against other
    // candidates for the same source type.
    private int weighting = 1;
	
	private ImmutableEndpoint endpoint;
	
	public CfDefExpressionHolderTransformer() {
		
	}
	public int getPriorityWeighting() {
        return weighting;
    }

    public void setPriorityWeighting(int weighting) {
        this.weighting = weighting;
    }
	
    // Exact class identity is used, so a subclass of the holder is not accepted.
    public boolean isSourceTypeSupported(Class<?> aClass) {
        return aClass == CfDefExpressionHolder.class;
    }

    public boolean isSourceDataTypeSupported(DataType<?> dataType) {
        return dataType.getType() == CfDefExpressionHolder.class;
    }

    public List<Class<?>> getSourceTypes() {
        return Arrays.<Class<?>>asList(CfDefExpressionHolder.class);
    }

    public List<DataType<?>> getSourceDataTypes() {
        return Arrays.<DataType<?>>asList(DataTypeFactory.create(CfDefExpressionHolder.class));
    }

    // Reports that null is not accepted, although transform(src, encoding, event) returns null for
    // a null source.
    public boolean isAcceptNull() {
        return false;
    }

    public boolean isIgnoreBadInput() {
        return false;
    }

    // Transforming without an event is rejected, because expressions can only be evaluated against
    // a MuleEvent.
    public Object transform(Object src) throws TransformerException {
        throw new UnsupportedOperationException();
    }

    public Object transform(Object src, String encoding) throws TransformerException {
        throw new UnsupportedOperationException();
    }

    // The return type is fixed to CfDef and cannot be reconfigured.
    public void setReturnClass(Class<?> theClass) {
        throw new UnsupportedOperationException();
    }

    public Class<?> getReturnClass() {
        return CfDef.class;
    }

    public void setReturnDataType(DataType<?> type) {
        throw new UnsupportedOperationException();
    }

    public DataType<?> getReturnDataType() {
        return DataTypeFactory.create(CfDef.class);
    }

    public void setEndpoint(ImmutableEndpoint ep) {
        endpoint = ep;
    }

    public ImmutableEndpoint getEndpoint() {
        return endpoint;
    }

    public void dispose() {
        
    }

    public void initialise() throws InitialisationException {
        
    }
    
    private MuleContext muleContext;

    public void setMuleContext(MuleContext context) {
        this.muleContext = context;
    }
    
	private String name;

    public void setName(String newName) {
        this.name = newName;
    }

    public String getName() {
        return this.name;
    }
    
	// Delegates with a null encoding; the encoding is not used in the conversion.
	public Object transform(Object src, MuleEvent event) throws TransformerMessagingException {
		return transform(src, null, event);
	}
	// Evaluates every holder value against the event and copies it into a new CfDef; an unset
	// holder value is passed to the evaluator as null.
	public Object transform(Object src, String encoding, MuleEvent event) throws TransformerMessagingException {
		
		// A null source yields null rather than an exception.
		if (src == null) {
			return null;
		}
		
		// Throws ClassCastException for any other source type, since the cast is not guarded.
		CfDefExpressionHolder holder = (CfDefExpressionHolder) src;
		CfDef result = new CfDef();
		try {
			
			// The field name string must match a declared field exactly, or NoSuchFieldException
			// is thrown for the whole transform.
			String _transformedKeyspace = (String) evaluateAndTransform(muleContext, event, CfDefExpressionHolder.class.getDeclaredField("_keyspaceType").getGenericType(), null, holder.getKeyspace());
			result.setKeyspace(_transformedKeyspace);
			
			String _transformedName = (String) evaluateAndTransform(muleContext, event, CfDefExpressionHolder.class.getDeclaredField("_nameType").getGenericType(), null, holder.getName());
			result.setName(_transformedName);
			
			String _transformedColumn_type = (String) evaluateAndTransform(muleContext, event, CfDefExpressionHolder.class.getDeclaredField("_column_typeType").getGenericType(), null, holder.getColumn_type());
			result.setColumn_type(_transformedColumn_type);
			
			String _transformedComparator_type = (String) evaluateAndTransform(muleContext, event, CfDefExpressionHolder.class.getDeclaredField("_comparator_typeType").getGenericType(), null, holder.getComparator_type());
			result.setComparator_type(_transformedComparator_type);
			
			String _transformedSubcomparator_type = (String) evaluateAndTransform(muleContext, event, CfDefExpressionHolder.class.getDeclaredField("_subcomparator_typeType").getGenericType(), null, holder.getSubcomparator_type());
			result.setSubcomparator_type(_transformedSubcomparator_type);
			
			String _transformedComment = (String) evaluateAndTransform(muleContext, event, CfDefExpressionHolder.class.getDeclaredField("_commentType").getGenericType(), null, holder.getComment());
			result.setComment(_transformedComment);
			
			// If the evaluator returns null, unboxing to the primitive double setter throws
			// NullPointerException, which is not caught here; the same holds for every Double,
			// Integer and Boolean field below.
			Double _transformedRow_cache_size = (Double) evaluateAndTransform(muleContext, event, CfDefExpressionHolder.class.getDeclaredField("_row_cache_sizeType").getGenericType(), null, holder.getRow_cache_size());
			result.setRow_cache_size(_transformedRow_cache_size);
			
			Double _transformedKey_cache_size = (Double) evaluateAndTransform(muleContext, event, CfDefExpressionHolder.class.getDeclaredField("_key_cache_sizeType").getGenericType(), null, holder.getKey_cache_size());
			result.setKey_cache_size(_transformedKey_cache_size);
			
			Double _transformedRead_repair_chance = (Double) evaluateAndTransform(muleContext, event, CfDefExpressionHolder.class.getDeclaredField("_read_repair_chanceType").getGenericType(), null, holder.getRead_repair_chance());
			result.setRead_repair_chance(_transformedRead_repair_chance);
			
			// The cast is unchecked, so a list of the wrong element type only fails when its
			// elements are used later.
			List<ColumnDef> _transformedColumn_metadata = (List<ColumnDef>) evaluateAndTransform(muleContext, event, CfDefExpressionHolder.class.getDeclaredField("_column_metadataType").getGenericType(), null, holder.getColumn_metadata());
			result.setColumn_metadata(_transformedColumn_metadata);
			
			Integer _transformedGc_grace_seconds = (Integer) evaluateAndTransform(muleContext, event, CfDefExpressionHolder.class.getDeclaredField("_gc_grace_secondsType").getGenericType(), null, holder.getGc_grace_seconds());
			result.setGc_grace_seconds(_transformedGc_grace_seconds);
			
			String _transformedDefault_validation_class = (String) evaluateAndTransform(muleContext, event, CfDefExpressionHolder.class.getDeclaredField("_default_validation_classType").getGenericType(), null, holder.getDefault_validation_class());
			result.setDefault_validation_class(_transformedDefault_validation_class);
			
			Integer _transformedId = (Integer) evaluateAndTransform(muleContext, event, CfDefExpressionHolder.class.getDeclaredField("_idType").getGenericType(), null, holder.getId());
			result.setId(_transformedId);
			
			Integer _transformedMin_compaction_threshold = (Integer) evaluateAndTransform(muleContext, event, CfDefExpressionHolder.class.getDeclaredField("_min_compaction_thresholdType").getGenericType(), null, holder.getMin_compaction_threshold());
			result.setMin_compaction_threshold(_transformedMin_compaction_threshold);
			
			Integer _transformedMax_compaction_threshold = (Integer) evaluateAndTransform(muleContext, event, CfDefExpressionHolder.class.getDeclaredField("_max_compaction_thresholdType").getGenericType(), null, holder.getMax_compaction_threshold());
			result.setMax_compaction_threshold(_transformedMax_compaction_threshold);
			
			Integer _transformedRow_cache_save_period_in_seconds = (Integer) evaluateAndTransform(muleContext, event, CfDefExpressionHolder.class.getDeclaredField("_row_cache_save_period_in_secondsType").getGenericType(), null, holder.getRow_cache_save_period_in_seconds());
			result.setRow_cache_save_period_in_seconds(_transformedRow_cache_save_period_in_seconds);
			
			Integer _transformedKey_cache_save_period_in_seconds = (Integer) evaluateAndTransform(muleContext, event, CfDefExpressionHolder.class.getDeclaredField("_key_cache_save_period_in_secondsType").getGenericType(), null, holder.getKey_cache_save_period_in_seconds());
			result.setKey_cache_save_period_in_seconds(_transformedKey_cache_save_period_in_seconds);
			
			Boolean _transformedReplicate_on_write = (Boolean) evaluateAndTransform(muleContext, event, CfDefExpressionHolder.class.getDeclaredField("_replicate_on_writeType").getGenericType(), null, holder.getReplicate_on_write());
			result.setReplicate_on_write(_transformedReplicate_on_write);
			
			Double _transformedMerge_shards_chance = (Double) evaluateAndTransform(muleContext, event, CfDefExpressionHolder.class.getDeclaredField("_merge_shards_chanceType").getGenericType(), null, holder.getMerge_shards_chance());
			result.setMerge_shards_chance(_transformedMerge_shards_chance);
			
			String _transformedKey_validation_class = (String) evaluateAndTransform(muleContext, event, CfDefExpressionHolder.class.getDeclaredField("_key_validation_classType").getGenericType(), null, holder.getKey_validation_class());
			result.setKey_validation_class(_transformedKey_validation_class);
			
			String _transformedRow_cache_provider = (String) evaluateAndTransform(muleContext, event, CfDefExpressionHolder.class.getDeclaredField("_row_cache_providerType").getGenericType(), null, holder.getRow_cache_provider());
			result.setRow_cache_provider(_transformedRow_cache_provider);
			
			// The result must already be a ByteBuffer after evaluation or the cast fails.
			ByteBuffer _transformedKey_alias = (ByteBuffer) evaluateAndTransform(muleContext, event, CfDefExpressionHolder.class.getDeclaredField("_key_aliasType").getGenericType(), null, holder.getKey_alias());
			result.setKey_alias(_transformedKey_alias);
			
			String _transformedCompaction_strategy = (String) evaluateAndTransform(muleContext, event, CfDefExpressionHolder.class.getDeclaredField("_compaction_strategyType").getGenericType(), null, holder.getCompaction_strategy());
			result.setCompaction_strategy(_transformedCompaction_strategy);
			
			Map<String , String> _transformedCompaction_strategy_options = (Map<String , String>) evaluateAndTransform(muleContext, event, CfDefExpressionHolder.class.getDeclaredField("_compaction_strategy_optionsType").getGenericType(), null, holder.getCompaction_strategy_options());
			result.setCompaction_strategy_options(_transformedCompaction_strategy_options);
			
			Integer _transformedRow_cache_keys_to_save = (Integer) evaluateAndTransform(muleContext, event, CfDefExpressionHolder.class.getDeclaredField("_row_cache_keys_to_saveType").getGenericType(), null, holder.getRow_cache_keys_to_save());
			result.setRow_cache_keys_to_save(_transformedRow_cache_keys_to_save);
			
			Map<String , String> _transformedCompression_options = (Map<String , String>) evaluateAndTransform(muleContext, event, CfDefExpressionHolder.class.getDeclaredField("_compression_optionsType").getGenericType(), null, holder.getCompression_options());
			result.setCompression_options(_transformedCompression_options);
			// A partly filled CfDef is never returned; any failure abandons it.
			return result;
		} catch (NoSuchFieldException e) {
			// A missing field name means the holder and this transformer disagree, reported as a
			// generic internal error.
			throw new TransformerMessagingException(CoreMessages.createStaticMessage("internal error"), event, this, e);
		} catch (TransformerException e) {
			// Evaluation failures keep their original message and cause.
			throw new TransformerMessagingException(e.getI18nMessage(), event, this, e);
		}
	}

	// Always returns null, so used as a processor this transformer drops the event.
	public MuleEvent process(MuleEvent event) {
		return null;
	}
	public String getMimeType()
	{
		return null;
	}

	public String getEncoding()
	{
		return null;
	}

	public MuleContext getMuleContext()
	{
		return muleContext;
	}

}
