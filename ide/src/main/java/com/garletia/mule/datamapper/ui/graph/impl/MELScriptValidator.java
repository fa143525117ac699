/*
 * Checks the code of a MEL script attached to a mapping and returns problems as ValidationMessages
 * instead of throwing. validate first scans for input.X and output.X references and reports each
 * name that resolves to no field or rule in the mapping's input or output metadata. It then
 * compiles the whole script with the MVEL expression compiler under a class loader built for the
 * Mule project and reports a compile failure. Locations are line and column positions found by
 * splitting the code on the platform line separator. getTargetFieldId ties an input-name error to
 * the first output field referenced on the same line.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IScript;
import com.garletia.mule.datamapper.ui.graph.IValidateAware;
import com.garletia.mule.datamapper.ui.graph.MELScript;
import com.garletia.mule.datamapper.ui.graph.ValidationMessage;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aldetec.ctl.ErrorLocation;
import org.aldetec.ctl.ErrorMessage;
import org.mule.mvel2.CompileException;
import org.mule.mvel2.compiler.ExpressionCompiler;
import org.mule.tooling.core.classloader.MuleClassLoader;
import org.mule.tooling.core.classloader.MuleClassLoaderUtils;
import org.mule.tooling.core.model.IMuleProject;
import org.mule.tooling.metadata.utils.MetadataUtils;

public class MELScriptValidator implements IValidateAware {
	
	/**
	 * Group 1 captures the identifier after "output." and may be empty, for example when "output."
	 * is followed by a space.
	 */
	public static final Pattern OUTPUT_FIELD_PATTERN = Pattern.compile("output\\.([a-zA-Z0-9_]*)");
	public static final Pattern INPUT_FIELD_PATTERN = Pattern.compile("input\\.([a-zA-Z0-9_]*)");
	private MELScript script;
	private IMetadataAssociation mapping;

	public MELScriptValidator(MELScript script, IMetadataAssociation mapping) {
		this.script = script;
		this.mapping = mapping;
	}

	public List<ValidationMessage> validate(IMuleProject muleProject) {
		List<ValidationMessage> result = new ArrayList<ValidationMessage>();
		validateFieldNameReferences(result);
		addCompilationErrors(muleProject, result);
		return result;
	}

	/**
	 * Every occurrence is reported separately, so a misspelled name used twice yields two
	 * messages.
	 */
	public void validateFieldNameReferences(List<ValidationMessage> result) {
		String code = script.getCode();
		Pattern inputFieldsPattern = INPUT_FIELD_PATTERN;
		Matcher inputFieldsMatcher = inputFieldsPattern.matcher(code);
		while (inputFieldsMatcher.find()) {
			String fieldName = inputFieldsMatcher.group(1);
			FieldMetadata field = TreeMetadataUtils.getFieldOrRule(mapping.getInput(), fieldName);
			if(field == null){
				ErrorLocation location = getLocation(code, inputFieldsMatcher);
				ValidationMessage message = new ValidationMessage(mapping, ErrorMessage.ErrorLevel.ERROR, "Please check the field name is written correctly", "Input field name '" + fieldName + "' is not valid ", location);
				// The message's 1-based line picks the first output reference on that line; the
				// target field is null lookup input when the line has none.
				String targetFieldId = getTargetFieldId(script, location.getBeginLine());
				message.setTargetField(TreeMetadataUtils.getFieldOrRule(mapping.getOutput(), targetFieldId));
				result.add(message);
			}
		}
		Pattern outputFieldsPattern = OUTPUT_FIELD_PATTERN;
		Matcher outputFieldsMatcher = outputFieldsPattern.matcher(code);
		while (outputFieldsMatcher.find()) {
			String fieldName =  outputFieldsMatcher.group(1);
			FieldMetadata field = TreeMetadataUtils.getFieldOrRule(mapping.getOutput(), fieldName);
			if(field == null){
				ErrorLocation location = getLocation(code, outputFieldsMatcher);
				ValidationMessage message = new ValidationMessage(mapping, ErrorMessage.ErrorLevel.ERROR, "Please check the field name is written correctly", "Output field name '" + fieldName + "' is not valid ", location);
				result.add(message);
			}
		}
	}
	
	private void addCompilationErrors(IMuleProject muleProject,
			List<ValidationMessage> result) {
		// The current context loader is saved so the finally block can restore it whatever the
		// compiler throws.
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		MuleClassLoader cl = null; 
		try {
			cl = MetadataUtils.createMuleClassLoader(muleProject);
			// Installing the project class loader as the context loader lets the compiler resolve
			// classes of the Mule project.
			Thread.currentThread().setContextClassLoader(cl);
			ExpressionCompiler compiler = new ExpressionCompiler(script.getCode());
			// compile stops at the first error, so at most one syntax message is added per run.
			compiler.compile();
		} catch (CompileException compileError) {
			// The compiler cursor is an offset into the whole script, and the error
			// marks its entire line.
			ErrorLocation location = getLocation(script.getCode(), compileError.getCursor());
			ValidationMessage message = new ValidationMessage(mapping, ErrorMessage.ErrorLevel.ERROR, "Please check code syntax.", compileError.getMessage(), location);
			result.add(message);
		} catch (Exception e) {
			// Other failures are ignored.
		}
		finally{
			Thread.currentThread().setContextClassLoader(contextClassLoader);
			// The project loader is disposed after every run, including when creating it failed
			// and cl is still null.
			MuleClassLoaderUtils.dispose(cl);
		}
	}
	
	private ErrorLocation getLocation(String code, int offset) {
		int length = 0;
		int line = 0;
		String lineSeparator = System.getProperty("line.separator");
		String[] lines = code.split(lineSeparator);
		while(true){
			length += lines[line].length() + lineSeparator.length();
			line++;
			// An offset past the last line is placed on the last line.
			if(offset >= length && line < lines.length){
				continue;
			}
			else{
				break;
			}
		}
		int endColumn = lines[line-1].length();
		ErrorLocation location = new ErrorLocation(line, 1, line, endColumn);
		return location;
	}
	
	private ErrorLocation getLocation(String code, Matcher matcher) {
		int length = 0;
		int line = 0;
		int offset = matcher.start();
		int end = matcher.end();
		String lineSeparator = System.getProperty("line.separator");
		String[] lines = code.split(lineSeparator);
		while(true){
			length += lines[line].length() + lineSeparator.length();
			line++;
			if(offset >= length){
				continue;
			}
			else{
				break;
			}
		}
		int lineStartPosition = 0;
		if(line >= 1){
			lineStartPosition = length - lines[line-1].length() - lineSeparator.length();	
		}
		int startColumn = offset - lineStartPosition;
		int endColumn = end - lineStartPosition;
		// The start column is shifted to 1-based, while the end column is the exclusive end
		// offset, which equals the 1-based column of the match's last character.
		ErrorLocation location = new ErrorLocation(line, startColumn + 1, line, endColumn);
		return location;
	}

	/**
	 * lineNumber is 1-based. Returns the identifier of the first output reference on that line, or
	 * null when the line has none.
	 */
	public static String getTargetFieldId(IScript script, int lineNumber) {
		String code = script.getCode();
		String lineSeparator = System.getProperty("line.separator");
		String[] lines = code.split(lineSeparator);
		String line = lines[lineNumber-1];
		Matcher usedFieldsMatcher = OUTPUT_FIELD_PATTERN.matcher(line);
		if(usedFieldsMatcher.find()){
			return usedFieldsMatcher.group(1);
		}
		else{
			return null;
		}
	}
}
