/*
 * Contract for obtaining a SqlGenerator instance from a factory.
 */
package com.garletia.mule.transport.jdbc.sql.generator;

public interface SqlGeneratorFactory
{
    SqlGenerator create();
}
