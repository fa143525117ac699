/*
 * Exposes the flow's input arguments, reached through $dictionary, as fields. A chosen argument
 * resolves to a ClassFieldResolver over its Java type. The type is loaded by name through a Mule
 * class loader built from the flow's project, so project classes can be found. It offers no
 * functions and ends any call with null.
 */
package com.garletia.mule.datamapper.ui.editor.association.script.analyzer;

import com.garletia.mule.datamapper.ui.editor.association.script.FieldDefinition;
import com.garletia.mule.datamapper.ui.editor.association.script.FunctionDefinition;
import com.garletia.mule.datamapper.ui.editor.association.script.parser.MethodCallExpression;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IInputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.impl.IArgumentType;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mule.tooling.core.classloader.MuleClassLoader;
import org.mule.tooling.core.classloader.MuleClassLoaderUtils;
import org.mule.tooling.metadata.utils.MetadataUtils;

public class InputArgumentsResolver implements FieldResolver {

	private IDataMapperFlow flow;

	public InputArgumentsResolver(IDataMapperFlow flow){
		this.flow = flow;
	}

	public FieldResolver getFieldResolver(String fieldName) {
		// Arguments are read from the flow on each call, so edits to them appear in the next
		// analysis.
		IInputArgumentsAccessor inputArgumentAccessor = flow.getInputArgumentAccessor();
		List<InputArgument> arguments = inputArgumentAccessor.getArguments();
		for (InputArgument inputArgument : arguments) {
			// Exact name match; if several arguments share a name, the first whose class loads is
			// used.
			if(inputArgument.getName().equals(fieldName)){
				IArgumentType type = inputArgument.getType();
				MuleClassLoader muleClassLoader = null;
				try {
					// A fresh loader is built for each resolution and disposed in the finally
					// block, also when loading fails or after the return.
					muleClassLoader = MetadataUtils.createMuleClassLoader(flow.getMuleProject());
					// Passing true initializes the loaded class, so its static initializers run in
					// the IDE process.
					return new ClassFieldResolver(Class.forName(type.getJavaType(),true, muleClassLoader));
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}finally{
					MuleClassLoaderUtils.dispose(muleClassLoader);
				}
			}
		}
		return null;
	}

	public List<FieldDefinition> getFields() {
		List<FieldDefinition> result = new ArrayList<FieldDefinition>();
		IInputArgumentsAccessor inputArgumentAccessor = flow.getInputArgumentAccessor();
		List<InputArgument> arguments = inputArgumentAccessor.getArguments();
		for (InputArgument inputArgument : arguments) {
			// The label is the argument name, a colon, then its type's label.
			result.add(new FieldDefinition(inputArgument.getName(), inputArgument.getName() + ":" + inputArgument.getType().getLabel()));
		}
		return result;
	}

	public List<FunctionDefinition> getFunctions() {
		return Collections.emptyList();
	}

	public FieldResolver getFunctionResolver(String name,
			MethodCallExpression methodCall) {
		return null;
	}

}
