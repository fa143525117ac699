/*
 * Contract for turning one parameter expression and its position into an SqlParam.
 */
package com.garletia.mule.transport.jdbc.sql.param.parser;

import com.garletia.mule.transport.jdbc.sql.param.SqlParam;

/**
 * Parser for evaluation expressions
 * 
 */
public interface SqlParamParser 
{
    
	SqlParam parse(String expression, int position);

}
