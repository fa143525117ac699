/*
 * Turns a parameter placeholder of the form #[...] into an SqlParam. parse checks the #[ ]
 * wrapper, strips it, and splits the body on semicolons. A lone field becomes a plain input
 * parameter; otherwise the mode field picks the input, output or input-output builder. The field
 * helpers check the array length before reading and trim each field, and types are resolved
 * through the injected SqlTypeParser. Any InvalidParamExpressionException raised while the fields
 * are read is rethrown wrapped with the whole expression.
 */
package com.garletia.mule.transport.jdbc.sql.param.parser;

import com.garletia.mule.transport.jdbc.sql.param.DefaultInputOutputSqlParam;
import com.garletia.mule.transport.jdbc.sql.param.DefaultInputSqlParam;
import com.garletia.mule.transport.jdbc.sql.param.DefaultOutputSqlParam;
import com.garletia.mule.transport.jdbc.sql.param.InputSqlParamEvaluationMode;
import com.garletia.mule.transport.jdbc.sql.param.SqlParam;
import com.garletia.mule.transport.jdbc.sql.type.SqlType;
import com.garletia.mule.transport.jdbc.sql.type.SqlTypeParser;
import com.garletia.mule.transport.jdbc.sql.type.generic.NullSqlType;

public class DefaultSqlParamParser implements SqlParamParser
{

	/**
	 * Package-visible message prefixes; the missing field's name or the raw expression is appended
	 * to them.
	 */
	static final String MISSING_FIELD_IN_PARAMETER_DEFINITION = "Missing field in parameter definition: ";
    static final String MALFORMED_PARAMETER_EXPRESSION = "Malformed parameter expression: ";
    
    /**
     * Mode keywords are compared with the upper-cased third field, so "in", "In" and "IN" all
     * select an input parameter.
     */
    private static final String INPUT_PARAMETER = "IN";
    private static final String OUTPUT_PARAMETER = "OUT";
    private static final String INOUT_PARAMETER = "INOUT";
    
    /**
     * Positions in the split body. IN is value;type;IN[;evaluation], OUT is name;type;OUT, and
     * INOUT is value;type;INOUT;name[;evaluation].
     */
    private static final int INPUT_VALUE_FIELD_INDEX = 0;
    private static final int INPUT_EVALUATION_FIELD_INDEX = 3;
    private static final int OUTPUT_NAME_FIELD_INDEX = 0;
    private static final int INPUT_OUTPUT_NAME_FIELD_INDEX = 3;
    private static final int INPUT_OUTPUT_EVALUATION_FIELD_INDEX = 4;
    
    /**
     * Type and mode sit at the same positions whatever the mode.
     */
    private static final int TYPE_FIELD_INDEX = 1;
    private static final int MODE_FIELD_INDEX = 2;
    
    /**
     * String.split treats this as a regex and drops trailing empty fields, so "#[x;INT;]" yields
     * two fields and then fails for a missing mode.
     */
    private static final String PARAMETER_FIELD_SEPARATOR = ";";
    
    /**
     * Resolves the type field; exceptions of this package's type thrown by it are wrapped by parse
     * like the others.
     */
    private final SqlTypeParser sqlTypeParser;
    
    public DefaultSqlParamParser(SqlTypeParser sqlTypeParser)
    {
        this.sqlTypeParser = sqlTypeParser;
    }
    
    /**
     * Example: "#[ id ]" gives the body " id ", which is one field, so the result is an input
     * parameter with value "id", LEGACY evaluation and NullSqlType. "#[x;INT;IN]" gives three
     * fields and goes to parseCompleteParamDefinition.
     */
    public SqlParam parse(String expression, int position)
    {
        // A null or unwrapped expression fails here, outside the try, so it is not wrapped a
        // second time.
        if(!isValidExpression(expression))
        {
            throw new InvalidParamExpressionException(
            		MALFORMED_PARAMETER_EXPRESSION + expression);
        }
        // A valid expression has at least three characters ("#[]"), so this substring cannot go
        // out of range; "#[]" gives an empty body, which splits to one empty field and becomes an
        // input parameter with an empty value.
        String value = expression.substring(2, expression.length()-1);
        String[] paramFields = value.split(PARAMETER_FIELD_SEPARATOR);
        try
        {
            // A second field of any kind marks a full definition, which then requires the mode
            // field.
            if(paramFields.length > 1)
            {
                return parseCompleteParamDefinition(paramFields, position);
            }
            else
            {
                // A body made only of separators, such as "#[;;]", splits to an empty array, so
                // this throws a missing value error.
                return new DefaultInputSqlParam(
                        getValueField(paramFields, INPUT_VALUE_FIELD_INDEX), 
                        InputSqlParamEvaluationMode.LEGACY,
                        new NullSqlType(),
                        position);
            }
        }
        catch(InvalidParamExpressionException e)
        {
            // The new message carries the whole expression, while the cause keeps the field-level
            // detail.
            throw new InvalidParamExpressionException(
            		"Error parsing expression: " + expression, e);
        }
    }

    private boolean isValidExpression(String expression)
    {
        if(expression != null 
                && expression.startsWith("#[") 
                && expression.endsWith("]"))
        {
            return true;
        }
        return false;
    }
    
    private SqlParam parseCompleteParamDefinition(String[] paramFields, int position)
    {
        // Mode is read first, so a definition with two fields fails as a missing mode before the
        // type is looked at.
        String mode = getModeField(paramFields);
        if(INPUT_PARAMETER.equals(mode))
        {
            return parseInputParam(paramFields, position);
        }
        else if(OUTPUT_PARAMETER.equals(mode))
        {
            return parseOutputParam(paramFields, position);
        }
        else if(INOUT_PARAMETER.equals(mode))
        {
            return parseInputOutputParam(paramFields, position);
        }
        else
        {
            // The message shows the original, untrimmed mode field.
            throw new InvalidParamExpressionException(
            		"Invalid parameter mode: " + paramFields[MODE_FIELD_INDEX] 
                       +". Valid modes: in, out, inout");
        }
    }
    
    private SqlParam parseInputParam(String[] paramFields, int position)
    {
        String value = getValueField(paramFields, INPUT_VALUE_FIELD_INDEX);
        SqlType paramType = parseParamType(paramFields);
        // For IN, the evaluation mode is the optional fourth field.
        InputSqlParamEvaluationMode evaluationMode = getSqlParamEvaluationMode(paramFields, INPUT_EVALUATION_FIELD_INDEX);
        return new DefaultInputSqlParam(value, evaluationMode, paramType, position);
    }
    
    private SqlParam parseOutputParam(String[] paramFields, int position)
    {
        // For OUT, field 0 is a name rather than a value, and any fields after the mode are
        // ignored.
        String name = getNameField(paramFields, OUTPUT_NAME_FIELD_INDEX);
        SqlType paramType = parseParamType(paramFields);
        return new DefaultOutputSqlParam(name, paramType, position);
    }
    
    private SqlParam parseInputOutputParam(String[] paramFields, int position)
    {
        String value = getValueField(paramFields, INPUT_VALUE_FIELD_INDEX);
        SqlType paramType = parseParamType(paramFields);
        // For INOUT, the evaluation mode is the optional fifth field and the name is the required
        // fourth. If the name is missing the fifth field cannot exist, so the name check still
        // reports the error.
        InputSqlParamEvaluationMode evaluationMode = getSqlParamEvaluationMode(paramFields, INPUT_OUTPUT_EVALUATION_FIELD_INDEX);
        String name = getNameField(paramFields, INPUT_OUTPUT_NAME_FIELD_INDEX);
        return new DefaultInputOutputSqlParam(name, value, evaluationMode, paramType, position);
    }

    /**
     * Reads and trims a field, failing with a missing value error when the array is too short.
     */
    private String getValueField(String[] paramFields, int fieldIndex)
    {
        if(paramFields.length <= fieldIndex)
        {
            throw new InvalidParamExpressionException(
            		MISSING_FIELD_IN_PARAMETER_DEFINITION + "value");
        }
        return paramFields[fieldIndex].trim();
    }
    
    private String getNameField(String[] paramFields, int fieldIndex)
    {
        if(paramFields.length <= fieldIndex)
        {
            throw new InvalidParamExpressionException(
            		MISSING_FIELD_IN_PARAMETER_DEFINITION + "name");
        }
        return paramFields[fieldIndex].trim();
    }
    
    private String getModeField(String[] paramFields)
    {
        if(paramFields.length <= MODE_FIELD_INDEX)
        {
            throw new InvalidParamExpressionException(
            		MISSING_FIELD_IN_PARAMETER_DEFINITION + "mode");
        }
        // Upper-casing makes the mode comparison case-insensitive.
        return paramFields[MODE_FIELD_INDEX].trim().toUpperCase();
    }

    private SqlType parseParamType(String[] paramFields)
    {
        if(paramFields.length <= TYPE_FIELD_INDEX)
        {
            throw new InvalidParamExpressionException(
            		MISSING_FIELD_IN_PARAMETER_DEFINITION + "type");
        }
        // The trimmed name is passed on as typed; any case handling is up to the type parser.
        return sqlTypeParser.parse(paramFields[TYPE_FIELD_INDEX].trim());
    }
    
    /**
     * An absent field gives LEGACY. A present field that is blank or unknown fails: "x;INT;IN; "
     * gives " ", which trims to "" and valueOf rejects, while "x;INT;IN;" drops the empty field
     * and gives LEGACY.
     */
    private InputSqlParamEvaluationMode getSqlParamEvaluationMode(String[] paramFields, int evaluationFieldIndex)
    {
        if(paramFields.length > evaluationFieldIndex)
        {
            try
            {
                // Upper-cased so the evaluation mode is matched to the enum constant
                // case-insensitively.
                return InputSqlParamEvaluationMode.valueOf(paramFields[evaluationFieldIndex].trim().toUpperCase());
            }
            catch(IllegalArgumentException e)
            {
                throw new InvalidParamExpressionException(
                		"Invalid parameter evaluation mode: " + paramFields[evaluationFieldIndex]);
            }
        }
        return InputSqlParamEvaluationMode.LEGACY;
    }
}
