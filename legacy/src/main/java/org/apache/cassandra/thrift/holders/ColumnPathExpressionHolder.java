package org.apache.cassandra.thrift.holders;

import java.nio.ByteBuffer;

/**
 * Wrapper class to enable lazy-evaluation of the parameters 
*/
@SuppressWarnings("all")
public  class ColumnPathExpressionHolder {
	
	/**
	 * Each value field has an underscore partner whose declared type is the intended conversion
	 * target.
	 */
	protected Object column_family;
	protected String _column_familyType;
	protected Object super_column;
	/**
	 * super_column and column both target ByteBuffer.
	 */
	protected ByteBuffer _super_columnType;
	protected Object column;
	protected ByteBuffer _columnType;

    public void setColumn_family (Object value) {this.column_family = value;}

    public Object getColumn_family () {return column_family;}

    public void setSuper_column (Object value) {this.super_column = value;}

    public Object getSuper_column () {return super_column;}

    public void setColumn (Object value) {this.column = value;}

    public Object getColumn () {return column;}

}
