package com.garletia.mule.transport.jdbc.sql.command.parser;

/**
 * The factory decides which param parser, and so which type names, the command parsers use.
 */
public interface SqlCommandParserFactory
{
    SqlCommandParser create();
}
