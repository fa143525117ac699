/*
 * Builds mapping script text and edits it as plain strings. It writes a default mapping between
 * two metadata graphs, assignment and lookup expressions, and null-guarded type conversions, and
 * it adds, replaces, clears or renames assignments in an existing script. Subclasses supply the
 * script prefix and suffix and the syntax for reading input fields and writing outputs. The two
 * parser fields are never assigned in this class, so a subclass must set them before any editing
 * method runs. Each editing method copies the mapping's code into a StringBuffer, splices it at
 * regex match positions and returns the new text; it does not write the text back to the mapping.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.lookup.LookupKeyAssignment;
import com.garletia.mule.datamapper.ui.editor.metadata.LookupTableFieldDecorator;
import com.garletia.mule.datamapper.ui.graph.format.MetadataFieldTypeFactory;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractScriptBuilder implements IScriptBuilder {

    /**
     * Marker line written after the id and parent-id assignments of a default mapping;
     * START_DO_NOT_REMOVE is written before them.
     */
    public static final String END_DO_NOT_REMOVE = "//END -> DO NOT REMOVE";
    public static final String START_DO_NOT_REMOVE = "//START -> DO NOT REMOVE";
    private static final String SEMICOLON = ";";
    /**
     * Locates the existing assignment to an output field when a field is assigned, appended to or
     * cleared.
     */
    protected IScriptParser fieldScriptParser;
    /**
     * Locates the existing assignment to an output argument, as fieldScriptParser does for fields.
     */
    protected IScriptParser outputArgumentScriptParser;


    @Override
    abstract public String generateInputArgumentAssignmentExpression(String name);


    /**
     * Writes the prefix, then a marker block holding the internal __id and __parent_id
     * assignments, then one assignment for each ordinary input field whose name matches an output
     * field ignoring case, then the suffix. Input fields with no matching output produce no line.
     * For example, if input has __id and Name, and output has __id, __parent_id and name, the
     * block sets output __id and output __parent_id from input __id, and after the block name is
     * set from Name.
     */
    @Override
    public String generateDefaultMapping(GraphMetadata input, GraphMetadata output) {
        StringBuilder result = new StringBuilder();
        List<FieldMetadata> inputFields = TreeMetadataUtils.getFields(input);
        FieldMetadata inputParentField = TreeMetadataUtils.getInternalField(input, "__parent_id");
        FieldMetadata outputParentField = TreeMetadataUtils.getInternalField(output, "__parent_id");
        FieldMetadata inputKey = TreeMetadataUtils.getInternalField(input, "__id");
        FieldMetadata outputKey = TreeMetadataUtils.getInternalField(output, "__id");

        result.append(getScriptPrefix());
        result.append(START_DO_NOT_REMOVE + "\n");
        if (outputKey != null && inputKey != null) {
            result.append(generateAssignment(outputKey, inputKey));
            result.append("\n");
        }

        // When the input has no parent id but has its own id, the output's parent id takes the
        // input's id. Otherwise parent id is copied to parent id, and only when both sides have
        // one.
        if (inputParentField == null && inputKey != null && outputParentField != null) {
            result.append(generateAssignment(outputParentField, inputKey));
            result.append("\n");
        } else {
            if (inputParentField != null && outputParentField != null) {
                result.append(generateAssignment(outputParentField, inputParentField));
                result.append("\n");
            }
        }
        result.append(END_DO_NOT_REMOVE + "\n");

        // Internal fields are skipped here because the marker block above already handles the key
        // fields.
        for (FieldMetadata inputField : inputFields) {
            if (TreeMetadataUtils.isInternalField(inputField))
                continue;
            FieldMetadata outputField = TreeMetadataUtils.searchFieldByNameIgnoreCase(output, inputField.getName().getValue());
            if (outputField != null) {
                result.append(generateAssignment(outputField, inputField));
                result.append("\n");
            }
        }
        result.append(getScriptSufix());
        return result.toString();
    }

    protected abstract String getScriptPrefix();

    protected abstract String getScriptSufix();


    /**
     * The source's read expression is adapted from the source's metadata type to the target's type
     * and then assigned, giving text of the form target = adapted;.
     */
    public String generateAssignment(FieldMetadata targetField, FieldMetadata sourceField) {
        IMetadataType inputType = MetadataFieldTypeFactory.createMetadataFieldType(sourceField);
        IMetadataType outputType = MetadataFieldTypeFactory.createMetadataFieldType(targetField);
        String inputFieldAssignment = generateFieldAssginmentExpression(sourceField);
        return generateAssignment(targetField, adapt(inputType, outputType, inputFieldAssignment));
    }

    /**
     * The output type decides the adaptation. It receives the input type, the source expression
     * and this builder.
     */
    protected String adapt(IMetadataType inputType, IMetadataType outputType, String inputFieldAssignment) {
        return outputType.adapt(inputType, inputFieldAssignment, this);
    }

    /**
     * For example, with output expression X and input text Y the result is "X = Y;".
     */
    protected String generateAssignment(FieldMetadata outputKey, String inputFieldAssignment) {
        return generateOutputFieldExpression(outputKey) + " = " + inputFieldAssignment + SEMICOLON;
    }

    @Override
    public String generateOutputFieldExpression(FieldMetadata outputKey) {
        String fieldName = outputKey.getName().toString();
        return generateOutputFieldExpression(fieldName);
    }

    /**
     * Key expressions are joined with commas in list order, for example k1,k2. An empty list gives
     * an empty key list inside get(). With fail set, the result reads the field straight off the
     * lookup result, as lookup(T).get(k1,k2).f. Without it, the result is
     * (isnull(lookup(T).get(k1,k2)) ? null : lookup(T).get(k1,k2).f), which repeats the lookup
     * call.
     */
    @Override
    public String generateLookupExpression(LookupTableFieldDecorator lookupTable,
                                           List<LookupKeyAssignment> keyAssignments, boolean fail) {
        String assignmentCode = "";
        for (LookupKeyAssignment lookupKeyAssignment : keyAssignments) {
            // The test is on the text built so far, so a key whose expression is empty adds
            // nothing and the next key gets no leading comma.
            if (assignmentCode.isEmpty()) {
                assignmentCode = lookupKeyAssignment.getExpression();
            } else {
                assignmentCode += "," + lookupKeyAssignment.getExpression();
            }
        }
        String lookupExpression = generateLookupExpression(lookupTable, assignmentCode);
        String assignmentExpression = "";
        if (fail) {
            assignmentExpression += lookupExpression + "." + lookupTable.getField().getName().getValue();
        } else {
            String defaultValue = "null";
            String isLookupNullExpression = "(isnull(" + lookupExpression + ")";
            assignmentExpression += isLookupNullExpression + " ? " + defaultValue + " : " + lookupExpression + "." + lookupTable.getField().getName().getValue() + ")";
        }
        return assignmentExpression;
    }

    /**
     * Default lookup call syntax that subclasses may override; table T with keys k1,k2 gives
     * lookup(T).get(k1,k2).
     */
    protected String generateLookupExpression(LookupTableFieldDecorator lookupTable, String assignmentCode) {
        return "lookup(" + lookupTable.getLookup().getName() + ").get(" + assignmentCode + ")";
    }

    @Override
    public String generateFieldAssginmentExpression(FieldMetadata inputField) {
        String fieldName = inputField.getName().toString();
        return generateInputFieldExpression(fieldName);
    }

    @Override
    public String generateAssignExpressionToField(IMetadataAssociation mapping, FieldMetadata targetField, String expression, boolean append) {

        String elementName = targetField.getName().toString();
        IScriptParser parser = fieldScriptParser;
        String appenderOperator = MetadataFieldTypeFactory.createMetadataFieldType(targetField).getAppenderOperator();
        StringBuffer result = new StringBuffer(mapping.getScript().getCode());

        Matcher matcher = parser.createAssignmentMatcher(mapping, elementName);
        boolean find = matcher.find();
        if (find) {
            int assignmentStart = matcher.end();
            int assignmentEnd = result.indexOf(SEMICOLON, assignmentStart);
            if (append) {
                // Appending inserts before the semicolon, or at the end of the script if no
                // semicolon follows.
                result.insert(assignmentEnd >= 0 ? assignmentEnd : result.length(), " " + appenderOperator + " " + expression);
            } else {
                // The old semicolon is deleted with the old value, so the new value has to supply
                // one, and only if it lacks one.
                if (!expression.trim().endsWith(SEMICOLON)) {
                    expression += SEMICOLON;
                }
                if (!expression.startsWith(" ")) {
                    expression = " " + expression;
                }
                int scriptSize = mapping.getScript().getCode().length();
                // If no semicolon follows, the old value runs to the end of the script and is
                // replaced up to there.
                int end = assignmentEnd > 0 ? assignmentEnd + 1 : scriptSize;

                result.delete(assignmentStart, end);
                result.insert(assignmentStart, expression);
            }
        } else {
            insertExpression(generateOutputFieldExpression(targetField) + " = " + expression + SEMICOLON, result);
        }

        return result.toString();
    }

    /**
     * Makes sure the new statement starts on its own line. "a = x;" becomes "a = x;\nb = y;". An
     * empty buffer does not end with a newline, so one is added first.
     */
    protected void insertExpression(String expression, StringBuffer result) {
        if (!result.toString().endsWith("\n")) {
            result.append("\n");
        }
        result.append(expression);
    }

    @Override
    public String generateClearAssignmentCode(IMetadataAssociation mapping, FieldMetadata targetField) {
        return clearAssignment(mapping, this.fieldScriptParser.createAssignmentMatcher(mapping, targetField.getName().toString()));
    }

    /**
     * Deletes the first assignment the matcher finds in the mapping's script: through its semicolon
     * and one character more, or else through the end of its line or of the script. Fields and
     * output arguments share it; only their matchers differ.
     */
    private String clearAssignment(IMetadataAssociation mapping, Matcher matcher) {
        StringBuffer result = new StringBuffer(mapping.getScript().getCode());
        boolean find = matcher.find();
        if (find) {

            // Deletion starts at the match start rather than its end, so the target and "=" are
            // removed along with the value.
            int assignmentStart = matcher.start();
            int assignmentEnd = result.indexOf(SEMICOLON, assignmentStart);
            // With no semicolon, the end is set one before the newline so that the +2 below
            // removes through the newline itself. If there is no newline either, indexOf gives -1,
            // the end becomes -2, and the next line takes over. For example, clearing a in "a =
            // x;\nb = y;" deletes positions 0 to 6 and leaves "b = y;".
            assignmentEnd = assignmentEnd > 0 ? assignmentEnd : result.indexOf("\n", assignmentStart) - 1;
            // With neither a semicolon nor a newline, the deletion runs to the end of the script.
            // StringBuffer.delete cuts an end past the length down to the length.
            assignmentEnd = assignmentEnd > 0 ? assignmentEnd : result.length() - 2;
            result.delete(assignmentStart, assignmentEnd + 2);
        }
        return result.toString();
    }

    @Override
    public String renameInputFieldAssigned(IMetadataAssociation mapping, String oldName, String fieldName) {

        StringBuffer result = new StringBuffer(mapping.getScript().getCode());
        String inputPattern = generateInputFieldExpression(oldName);
        // The old expression is quoted in the regex and must not be followed by a word character,
        // so longer names that start with it are not matched.
        Pattern pattern = Pattern.compile(Pattern.quote(inputPattern) + "(?!\\w)[+|-|\\(|\\| |&|\\[|\\=|\\.|;]*");
        Matcher matcher = pattern.matcher(mapping.getScript().getCode());

        // matches are found in the original code, so shift them by the length change of earlier replacements
        int offset = 0;
        // Only the length of the old expression is replaced, so any characters the trailing class
        // matched stay in place. If the old expression is 7 characters and the new one 10, each
        // replacement adds 3 to the offset, so a second match found at position 20 in the original
        // is edited at 23.
        while (matcher.find()) {
            int start = matcher.start() + offset;
            String replacement = generateInputFieldExpression(fieldName);
            result.delete(start, start + inputPattern.length());
            result.insert(start, replacement);
            offset += replacement.length() - inputPattern.length();
        }
        return result.toString();
    }

    @Override
    public String renameOutputFieldAssigned(IMetadataAssociation mapping, String oldName, String newFieldName) {

        StringBuffer result = new StringBuffer(mapping.getScript().getCode());
        Pattern pattern = Pattern.compile(Pattern.quote(generateOutputFieldExpression(oldName)) + "[ ]*=");
        Matcher matcher = pattern.matcher(mapping.getScript().getCode());

        // matches are found in the original code, so shift them by the length change of earlier replacements
        int offset = 0;
        while (matcher.find()) {
            int start = matcher.start() + offset;
            String oldExpression = generateOutputFieldExpression(oldName);
            String replacement = generateOutputFieldExpression(newFieldName);
            // Only the expression itself is swapped; the spaces and "=" matched after it stay as
            // they were.
            result.delete(start, start + oldExpression.length());
            result.insert(start, replacement);
            offset += replacement.length() - oldExpression.length();
        }
        return result.toString();
    }

    @Override
    public String generateAssignExpressionToArgument(IMetadataAssociation mapping, OutputArgument outputArgument, String expression, boolean append) {
        String elementName = outputArgument.getName();

        StringBuffer result = new StringBuffer(mapping.getScript().getCode());
        Matcher matcher = this.outputArgumentScriptParser.createAssignmentMatcher(mapping, elementName);
        boolean find = matcher.find();
        if (find) {
            int assignmentStart = matcher.end();
            int assignmentEnd = result.indexOf(SEMICOLON, assignmentStart);
            if (append) {
                result.insert(assignmentEnd >= 0 ? assignmentEnd : result.length(), " + " + expression);
            } else {
                if (!expression.trim().endsWith(SEMICOLON)) {
                    expression += SEMICOLON;
                }
                if (!expression.startsWith(" ")) {
                    expression = " " + expression;
                }
                int scriptSize = mapping.getScript().getCode().length();
                int end = assignmentEnd > 0 ? assignmentEnd + 1 : scriptSize;

                result.delete(assignmentStart, end);
                result.insert(assignmentStart, expression);
            }
        } else {
            // insertExpression tests for a trailing newline again after this, so only one newline
            // is ever added.
            if (!result.toString().endsWith("\n")) {
                result.append("\n");
            }
            insertExpression(generateOutputArgumentExpression(elementName) + " = " + expression + SEMICOLON, result);
        }

        return result.toString();
    }

    @Override
    public String generateClearAssignmentCode(IMetadataAssociation mapping, OutputArgument outputArgument) {
        return clearAssignment(mapping, this.outputArgumentScriptParser.createAssignmentMatcher(mapping, outputArgument.getName()));
    }


    /**
     * For example, expression s, default 0 and call str2integer(s) give "(isnull(s) ? 0 :
     * str2integer(s))". The expression text appears twice in the result.
     */
    protected String createIsNullTernary(String expression, String defaultValue, String methodToInvoke) {
        return wrapWithParenthesis(wrapWithIsExpressionNull(expression, defaultValue) + methodToInvoke);
    }

    /**
     * The generators below each pass one conversion call to createIsNullTernary. Any pattern,
     * format or default is inserted as given, so any quoting the script needs must already be in
     * the argument.
     */
    @Override
    public String generateString2Decimal(String expression, String defaultValue) {
        return createIsNullTernary(expression, defaultValue,
                "str2decimal(" + expression + ")");
    }

    @Override
    public String generateString2Integer(String expression, String defaultValue) {
        return createIsNullTernary(expression, defaultValue,
                "str2integer(" + expression + ")");
    }


    @Override
    public String generateString2Long(String expression, String defaultValue) {
        return createIsNullTernary(expression, defaultValue,
                "str2long(" + expression + ")");
    }


    @Override
    public String generateString2Boolean(String expression, String defaultValue) {
        return createIsNullTernary(expression, defaultValue,
                "str2bool(" + expression + ")");
    }

    @Override
    public String generateString2Double(String expression, String defaultValue) {
        return createIsNullTernary(expression, defaultValue,
                "str2double(" + expression + ")");
    }

    @Override
    public String generateString2Date(String expression, String pattern, String defaultValue) {
        return createIsNullTernary(expression, defaultValue,
                "str2date(" + expression + ", " + pattern + ")");
    }

    @Override
    public String generateString2Calendar(String expression, String pattern, String defaultValue) {
        return createIsNullTernary(expression, defaultValue, "str2calendar(" + expression + ", " + pattern + ")");
    }

    @Override
    public String generateDate2Long(String expression, String defaultValue) {
        return createIsNullTernary(expression, defaultValue,
                "date2long(" + expression + ")");
    }

    @Override
    public String generateDate2Number(String expression, String defaultValue) {
        // The conversion call always passes millisec as its second argument.
        return createIsNullTernary(expression, defaultValue,
                "date2num(" + expression + ",millisec)");
    }

    @Override
    public String generateDate2Calendar(String expression, String defaultValue) {
        return createIsNullTernary(expression, defaultValue,
                "date2calendar(" + expression + ")");
    }

    @Override
    public String generateDate2String(String expression, String datePattern, String defaultValue) {
        return createIsNullTernary(expression, defaultValue,
                "date2str(" + expression + ", " + datePattern + ")");
    }

    @Override
    public String generateBoolean2Number(String expression, String defaultValue) {
        return createIsNullTernary(expression, defaultValue,
                "bool2num(" + expression + ")");
    }

    @Override
    public String generateCalendar2Long(String expression, String defaultValue) {
        return createIsNullTernary(expression, defaultValue,
                "calendar2long(" + expression + ")");
    }

    @Override
    public String generateCalendar2Number(String expression, String defaultValue) {
        return createIsNullTernary(expression, defaultValue,
                "calendar2num(" + expression + ",14)");
    }

    @Override
    public String generateCalendar2String(String expression, String dateFormat,
                                          String defaultValue) {
        return createIsNullTernary(expression, defaultValue,
                "calendar2str(" + expression + "," + dateFormat + ")");
    }

    @Override
    public String generateDouble2Long(String expression, String defaultValue) {
        return createIsNullTernary(expression, defaultValue,
                "double2long(" + expression + ")");
    }

    @Override
    public String generateDouble2Integer(String expression, String defaultValue) {
        return createIsNullTernary(expression, defaultValue,
                "double2integer(" + expression + ")");
    }

    @Override
    public String generateLong2Integer(String expression, String defaultValue) {
        return createIsNullTernary(expression, defaultValue,
                "long2integer(" + expression + ")");
    }

    @Override
    public String generateLong2Date(String expression, String defaultValue) {
        return createIsNullTernary(expression, defaultValue,
                "long2date(" + expression + ")");
    }

    @Override
    public String generateLong2Calendar(String expression, String defaultValue) {
        return createIsNullTernary(expression, defaultValue,
                "long2calendar(" + expression + ")");
    }

    @Override
    public String generateNumber2Boolean(String expression, String defaultValue) {
        return createIsNullTernary(expression, defaultValue,
                "num2bool(" + expression + ")");
    }

    @Override
    public String generateNumber2String(String expression, String defaultValue) {
        return createIsNullTernary(expression, defaultValue,
                "num2str(" + expression + ")");
    }

    @Override
    public String generateDecimal2Long(String expression, String defaultValue) {
        return createIsNullTernary(expression, defaultValue,
                "decimal2long(" + expression + ")");
    }

    @Override
    public String generateDecimal2Double(String expression, String defaultValue) {
        return createIsNullTernary(expression, defaultValue,
                "decimal2double(" + expression + ")");
    }

    @Override
    public String generateBits2String(String expression, String defaultValue) {
        return createIsNullTernary(expression, defaultValue,
                "bits2str(" + expression + ")");
    }

    @Override
    public String generateBoolean2String(String expression, String defaultValue) {
        // Converts without a function call, by concatenating the value with a string literal using
        // +.
        return createIsNullTernary(expression, defaultValue,
                expression + "+\"\"");
    }

    @Override
    public String generateCalendar2Date(String expression, String defaultValue) {
        return createIsNullTernary(expression, defaultValue,
                "calendar2date(" + expression + ")");
    }

    @Override
    public String generateDecimal2Integer(String expression, String defaultValue) {
        return createIsNullTernary(expression, defaultValue,
                "decimal2integer(" + expression + ")");
    }

    /**
     * The parentheses keep the whole ternary together as one operand when it is placed inside a
     * larger expression.
     */
    protected String wrapWithParenthesis(String expression) {
        return "(" + expression + ")";
    }

    /**
     * Leaves the else branch open, so the caller must append it; createIsNullTernary appends the
     * conversion call there.
     */
    protected String wrapWithIsExpressionNull(String expression, String nullValue) {
        return "isnull(" + expression + ") ? " + nullValue + " : ";
    }

}
