/*
 * Factory that returns a new DefaultSqlGenerator on every create call.
 */
package com.garletia.mule.transport.jdbc.sql.generator;

public class DefaultSqlGeneratorFactory implements SqlGeneratorFactory
{

    @Override
    public SqlGenerator create()
    {
        return new DefaultSqlGenerator();
    }

}
