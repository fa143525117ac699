package org.apache.cassandra.thrift.holders;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.apache.cassandra.thrift.ColumnDef;

/**
 * Wrapper class to enable lazy-evaluation of the parameters 
*/
@SuppressWarnings("all")
public  class CfDefExpressionHolder {
	
	/**
	 * Each value field is paired with an unassigned underscore field whose declared generic type
	 * is read by reflection in the transformer as the conversion target; the pair must keep
	 * matching names.
	 */
	protected Object keyspace;
	/**
	 * Never read or written; only its declared type matters, so renaming or retyping it changes or
	 * breaks the conversion of keyspace.
	 */
	protected String _keyspaceType;
	protected Object name;
	protected String _nameType;
	protected Object column_type;
	protected String _column_typeType;
	protected Object comparator_type;
	protected String _comparator_typeType;
	protected Object subcomparator_type;
	protected String _subcomparator_typeType;
	protected Object comment;
	protected String _commentType;
	protected Object row_cache_size;
	/**
	 * Declared as primitive double, so the transformer's reflected target type is double while it
	 * casts the result to Double.
	 */
	protected double _row_cache_sizeType;
	protected Object key_cache_size;
	protected double _key_cache_sizeType;
	protected Object read_repair_chance;
	protected double _read_repair_chanceType;
	protected Object column_metadata;
	/**
	 * The generic type List<ColumnDef> is kept at runtime through getGenericType, which lets the
	 * evaluator convert element types rather than just the raw list.
	 */
	protected List<ColumnDef> _column_metadataType;
	protected Object gc_grace_seconds;
	protected int _gc_grace_secondsType;
	protected Object default_validation_class;
	protected String _default_validation_classType;
	protected Object id;
	protected int _idType;
	protected Object min_compaction_threshold;
	protected int _min_compaction_thresholdType;
	protected Object max_compaction_threshold;
	protected int _max_compaction_thresholdType;
	protected Object row_cache_save_period_in_seconds;
	protected int _row_cache_save_period_in_secondsType;
	protected Object key_cache_save_period_in_seconds;
	protected int _key_cache_save_period_in_secondsType;
	protected Object replicate_on_write;
	protected boolean _replicate_on_writeType;
	protected Object merge_shards_chance;
	protected double _merge_shards_chanceType;
	protected Object key_validation_class;
	protected String _key_validation_classType;
	protected Object row_cache_provider;
	protected String _row_cache_providerType;
	protected Object key_alias;
	/**
	 * The target type for key_alias is ByteBuffer, so an expression must evaluate to something
	 * convertible to a buffer.
	 */
	protected ByteBuffer _key_aliasType;
	protected Object compaction_strategy;
	protected String _compaction_strategyType;
	protected Object compaction_strategy_options;
	/**
	 * Map<String,String> is the conversion target for compaction strategy options.
	 */
	protected Map<String,String> _compaction_strategy_optionsType;
	protected Object row_cache_keys_to_save;
	protected int _row_cache_keys_to_saveType;
	protected Object compression_options;
	protected Map<String,String> _compression_optionsType;

    /**
     * Setters accept any object, such as a literal or an expression; nothing is evaluated until
     * the transformer runs with an event.
     */
    public void setKeyspace (Object value) {this.keyspace = value;}

    public Object getKeyspace () {return keyspace;}

    public void setName (Object value) {this.name = value;}

    public Object getName () {return name;}

    public void setColumn_type (Object value) {this.column_type = value;}

    public Object getColumn_type () {return column_type;}

    public void setComparator_type (Object value) {this.comparator_type = value;}

    public Object getComparator_type () {return comparator_type;}

    public void setSubcomparator_type (Object value) {this.subcomparator_type = value;}

    public Object getSubcomparator_type () {return subcomparator_type;}

    public void setComment (Object value) {this.comment = value;}

    public Object getComment () {return comment;}

    public void setRow_cache_size (Object value) {this.row_cache_size = value;}

    public Object getRow_cache_size () {return row_cache_size;}

    public void setKey_cache_size (Object value) {this.key_cache_size = value;}

    public Object getKey_cache_size () {return key_cache_size;}

    public void setRead_repair_chance (Object value) {this.read_repair_chance = value;}

    public Object getRead_repair_chance () {return read_repair_chance;}

    public void setColumn_metadata (Object value) {this.column_metadata = value;}

    public Object getColumn_metadata () {return column_metadata;}

    public void setGc_grace_seconds (Object value) {this.gc_grace_seconds = value;}

    public Object getGc_grace_seconds () {return gc_grace_seconds;}

    public void setDefault_validation_class (Object value) {this.default_validation_class = value;}

    public Object getDefault_validation_class () {return default_validation_class;}

    public void setId (Object value) {this.id = value;}

    public Object getId () {return id;}

    public void setMin_compaction_threshold (Object value) {this.min_compaction_threshold = value;}

    public Object getMin_compaction_threshold () {return min_compaction_threshold;}

    public void setMax_compaction_threshold (Object value) {this.max_compaction_threshold = value;}

    public Object getMax_compaction_threshold () {return max_compaction_threshold;}

    public void setRow_cache_save_period_in_seconds (Object value) {this.row_cache_save_period_in_seconds = value;}

    public Object getRow_cache_save_period_in_seconds () {return row_cache_save_period_in_seconds;}

    public void setKey_cache_save_period_in_seconds (Object value) {this.key_cache_save_period_in_seconds = value;}

    public Object getKey_cache_save_period_in_seconds () {return key_cache_save_period_in_seconds;}

    public void setReplicate_on_write (Object value) {this.replicate_on_write = value;}

    public Object getReplicate_on_write () {return replicate_on_write;}

    public void setMerge_shards_chance (Object value) {this.merge_shards_chance = value;}

    public Object getMerge_shards_chance () {return merge_shards_chance;}

    public void setKey_validation_class (Object value) {this.key_validation_class = value;}

    public Object getKey_validation_class () {return key_validation_class;}

    public void setRow_cache_provider (Object value) {this.row_cache_provider = value;}

    public Object getRow_cache_provider () {return row_cache_provider;}

    public void setKey_alias (Object value) {this.key_alias = value;}

    public Object getKey_alias () {return key_alias;}

    public void setCompaction_strategy (Object value) {this.compaction_strategy = value;}

    public Object getCompaction_strategy () {return compaction_strategy;}

    public void setCompaction_strategy_options (Object value) {this.compaction_strategy_options = value;}

    public Object getCompaction_strategy_options () {return compaction_strategy_options;}

    public void setRow_cache_keys_to_save (Object value) {this.row_cache_keys_to_save = value;}

    public Object getRow_cache_keys_to_save () {return row_cache_keys_to_save;}

    public void setCompression_options (Object value) {this.compression_options = value;}

    public Object getCompression_options () {return compression_options;}

}
