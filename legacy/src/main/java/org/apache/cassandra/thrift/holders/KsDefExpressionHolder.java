package org.apache.cassandra.thrift.holders;

import java.util.List;
import java.util.Map;

import org.apache.cassandra.thrift.CfDef;

/**
 * Wrapper class to enable lazy-evaluation of the parameters 
*/
@SuppressWarnings("all")
public  class KsDefExpressionHolder {
	
	/**
	 * The underscore fields are never assigned; their declared types record the target type for
	 * each value.
	 */
	protected Object name;
	protected String _nameType;
	protected Object strategy_class;
	protected String _strategy_classType;
	protected Object strategy_options;
	protected Map<String,String> _strategy_optionsType;
	protected Object replication_factor;
	protected int _replication_factorType;
	protected Object cf_defs;
	/**
	 * cf_defs targets List<CfDef>, so nested definitions are expected after conversion.
	 */
	protected List<CfDef> _cf_defsType;
	protected Object durable_writes;
	/**
	 * durable_writes targets primitive boolean.
	 */
	protected boolean _durable_writesType;

    public void setName (Object value) {this.name = value;}

    public Object getName () {return name;}

    public void setStrategy_class (Object value) {this.strategy_class = value;}

    public Object getStrategy_class () {return strategy_class;}

    public void setStrategy_options (Object value) {this.strategy_options = value;}

    public Object getStrategy_options () {return strategy_options;}

    public void setReplication_factor (Object value) {this.replication_factor = value;}

    public Object getReplication_factor () {return replication_factor;}

    public void setCf_defs (Object value) {this.cf_defs = value;}

    public Object getCf_defs () {return cf_defs;}

    public void setDurable_writes (Object value) {this.durable_writes = value;}

    public Object getDurable_writes () {return durable_writes;}

}
