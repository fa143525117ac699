package org.apache.cassandra.thrift.holders;

import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.cassandra.thrift.IndexType;

/**
 * Wrapper class to enable lazy-evaluation of the parameters 
*/
@SuppressWarnings("all")
public  class ColumnDefExpressionHolder {
	
	/**
	 * Same pairing as the other holders: the underscore field only supplies the reflected target
	 * type for name.
	 */
	protected Object name;
	protected ByteBuffer _nameType;
	protected Object validation_class;
	protected String _validation_classType;
	protected Object index_type;
	/**
	 * The conversion target for index_type is the IndexType enum.
	 */
	protected IndexType _index_typeType;
	protected Object index_name;
	protected String _index_nameType;
	protected Object index_options;
	protected Map<String,String> _index_optionsType;

    /**
     * Values stay unevaluated until transformation, so a setter never validates its argument.
     */
    public void setName (Object value) {this.name = value;}

    public Object getName () {return name;}

    public void setValidation_class (Object value) {this.validation_class = value;}

    public Object getValidation_class () {return validation_class;}

    public void setIndex_type (Object value) {this.index_type = value;}

    public Object getIndex_type () {return index_type;}

    public void setIndex_name (Object value) {this.index_name = value;}

    public Object getIndex_name () {return index_name;}

    public void setIndex_options (Object value) {this.index_options = value;}

    public Object getIndex_options () {return index_options;}

}
