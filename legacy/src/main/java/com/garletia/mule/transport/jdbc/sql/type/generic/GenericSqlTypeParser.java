/*
 * Looks up SQL types by name. The constructor registers INT, STRING, FLOAT and DOUBLE under their
 * getName values. Subclasses add more through addType, and parse upper-cases the requested name
 * before the lookup.
 */
package com.garletia.mule.transport.jdbc.sql.type.generic;

import com.garletia.mule.transport.jdbc.sql.param.parser.InvalidParamExpressionException;
import com.garletia.mule.transport.jdbc.sql.type.SqlType;
import com.garletia.mule.transport.jdbc.sql.type.SqlTypeParser;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;

public class GenericSqlTypeParser implements SqlTypeParser
{

    private Map<String, SqlType> sqlTypesMap;
    
    public GenericSqlTypeParser()
    {
        this.sqlTypesMap = new HashMap<String, SqlType>();
        addType(new IntegerSqlType());
        addType(new VarcharSqlType());
        addType(new FloatSqlType());
        addType(new DoubleSqlType());
    }

    protected void addType(SqlType type)
    {
        // Keyed by the type's own name, so a later type with the same name replaces the earlier
        // one; only names that equal their upper-case form can be found by parse.
        sqlTypesMap.put(type.getName(), type);
    }
    
    public SqlType parse(String typeName)
    {
        // A null or empty name fails here with commons-lang's IllegalArgumentException rather than
        // this package's exception; the lookup below is case-insensitive, so "int" finds INT.
        Validate.notEmpty(typeName);
        SqlType paramType = sqlTypesMap.get(typeName.toUpperCase());
        if(paramType == null)
        {
            throw new InvalidParamExpressionException("Invalid parameter type: " + typeName);
        }
        return paramType;
    }

}
