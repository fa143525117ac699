/*
 * Turns the CTL function plugin repository into FunctionDefinition entries for completion, mapping
 * each descriptor's CTL parameter and return types onto Java classes. A single shared instance is
 * reachable through getDefault. It keeps no state, so every call rebuilds the list from the
 * repository.
 */
package com.garletia.mule.datamapper.ui.editor.association.script.analyzer;

import com.garletia.mule.datamapper.ui.editor.association.script.FunctionDefinition;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aldetec.ctl.data.TLType;
import org.aldetec.ctl.extensions.TLFunctionDescriptor;
import org.aldetec.ctl.extensions.TLFunctionPluginRepository;

public class CTLFunctionManager {

	/**
	 * Created eagerly when the class is loaded.
	 */
	private static CTLFunctionManager defaultInstance = new CTLFunctionManager();
	
	public static CTLFunctionManager getDefault(){
		return defaultInstance;
	}
	
	public List<FunctionDefinition> getDeclaredFunctions(){
		List<FunctionDefinition> result =  new ArrayList<FunctionDefinition>();
		// Names map to lists because one name can carry several overloads; each non-deprecated
		// overload becomes its own definition.
		Map<String, List<TLFunctionDescriptor>> allFunctions = TLFunctionPluginRepository.getAllFunctions();
		Set<String> keySet = allFunctions.keySet();
		for (String name : keySet) {
			List<TLFunctionDescriptor> functions = allFunctions.get(name);
			for (TLFunctionDescriptor tlFunctionDescriptor : functions) {
				// Deprecated descriptors are dropped so they are never proposed.
				if(tlFunctionDescriptor.isDeprecated()){
					continue;
				}
				TLType[] formalParameters = tlFunctionDescriptor.getFormalParameters();
				Class[] arguments = new Class[formalParameters.length];
				int i = 0;
				for (TLType tlType : formalParameters) {
					// Parameter order is kept: the i-th formal parameter becomes the i-th argument
					// class.
					arguments[i ++] = getJavaType(tlType);
				}
				FunctionDefinition function = new FunctionDefinition(tlFunctionDescriptor.getName(), arguments, getJavaType(tlFunctionDescriptor.getReturnType()), tlFunctionDescriptor.getDescription());
				result.add(function);
			}
		}
		return result;
	}

	 private Class<?> getJavaType(TLType type) {
		 // Object is the result for any type matching none of the checks below. Checks run in
		 // order and the first match wins. A void type maps to null, which CTLRootFieldResolver
		 // reads as having no return value to navigate into.
		 Class<?> voidItem = Object.class;
		 if (type.isDate()) {
			 voidItem = Date.class;
		 } else if (type.isString()) {
			voidItem = String.class;
		 } else if (type.isDecimal()) {
			 return BigDecimal.class;
		 } else if (type.isDouble()) {
			 return Double.class;
		 } else if (type.isInteger()) {
			 return Integer.class;
		 } else if (type.isLong()) {
			 return Long.class;
		 } else if (type.isList()) {
			 return List.class;
		 }else if(type.isBoolean()){
			 return Boolean.class;
		 }else if(type.isByteArray()){
			 return Byte.class;
		 }else if(type.isVoid()){
			 return null;
		 }
		 return voidItem;
	 }
}
