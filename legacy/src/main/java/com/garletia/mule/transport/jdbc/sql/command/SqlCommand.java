package com.garletia.mule.transport.jdbc.sql.command;

import com.garletia.mule.transport.jdbc.sql.param.InputSqlParam;
import com.garletia.mule.transport.jdbc.sql.param.OutputSqlParam;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * Immutable representation of a sql command with parameters. It is identified by a sql text that is materialized using the given paramter values.
 * 
 */
public class SqlCommand {

    private final String sqlText;
    private final List<InputSqlParam> inputParams;
    private final List<OutputSqlParam> outputParams;
    private final SqlCommandType type;

    /**
     * Creates a command with a given sql text and parameters.
     * 
     * @param sqlText the text that identifies this command. It should contain the needed wildcards for the given paramters. It must not be null.
     * @param type the type of this command.
     * @param inputParams the parameters to use in this command. It must not be null.
     * @param outputParams the expected output parameters for this command that are of type OUT or IN_OUT. It must not be null.
     */
    public SqlCommand(String sqlText, SqlCommandType type, List<InputSqlParam> inputParams, List<OutputSqlParam> outputParams) {
        // Rejects both null and empty text, which is stricter than the javadoc's "must not be
        // null".
        Validate.notEmpty(sqlText);
        this.sqlText = sqlText;

        Validate.notNull(type);
        this.type = type;

        Validate.notNull(inputParams);
        // Callers get a read-only view; changes to the caller's list still show through because
        // the list is wrapped, not copied.
        this.inputParams = Collections.unmodifiableList(inputParams);

        Validate.notNull(outputParams);
        this.outputParams = Collections.unmodifiableList(outputParams);
    }

    public String getSqlText() {
        return sqlText;
    }

    public List<InputSqlParam> getInputParams() {
        return inputParams;
    }

    /**
     * Returns false for an empty parameter list, never for null, because the constructor rejects
     * null lists.
     */
    public boolean hasInputParams() {
        return !inputParams.isEmpty();
    }

    public List<OutputSqlParam> getOutputParams() {
        return outputParams;
    }

    public SqlCommandType getType() {
        return type;
    }
}
