/*
 * Navigates a Java class by reflection. It offers the class's public declared fields and methods
 * as completions, and moves to another ClassFieldResolver when a field or method is followed. Only
 * members declared on the class itself are seen; inherited ones are not listed. It serves function
 * return types and dictionary argument types.
 */
package com.garletia.mule.datamapper.ui.editor.association.script.analyzer;

import com.garletia.mule.datamapper.ui.editor.association.script.FieldDefinition;
import com.garletia.mule.datamapper.ui.editor.association.script.FunctionDefinition;
import com.garletia.mule.datamapper.ui.editor.association.script.parser.MethodCallExpression;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ClassFieldResolver implements FieldResolver {

	private Class<?> clazz;

	public ClassFieldResolver(Class<?> clazz) {
		this.clazz = clazz;
	}

	public FieldResolver getFieldResolver(String fieldName) {
		try {
			// Only fields declared directly on the class are found. A missing name throws
			// NoSuchFieldException, which is printed and turned into null.
			Field declaredField = this.clazz.getDeclaredField(fieldName);
			return new ClassFieldResolver(declaredField.getDeclaringClass());
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<FieldDefinition> getFields() {
		List<FieldDefinition> result = new ArrayList<FieldDefinition>();
		Field[] declaredFields = this.clazz.getDeclaredFields();
		for (Field field : declaredFields) {
			if (Modifier.isPublic(field.getModifiers())) {
				// The label is the field name, a colon and the simple name of the declaring class;
				// the same text serves as description.
				String label = field.getName() + ":" 	+ field.getDeclaringClass().getSimpleName();
				result.add(new FieldDefinition(field.getName(), label, label));
			}
		}
		return result;
	}

	public List<FunctionDefinition> getFunctions() {
		List<FunctionDefinition> result = new ArrayList<FunctionDefinition>();
		// Every public overload becomes its own definition, with the method name doubling as
		// description.
		Method[] declaredMethods = clazz.getDeclaredMethods();
		for (Method method : declaredMethods) {
			if (Modifier.isPublic(method.getModifiers())) {// only outside calls
															// allowed
				FunctionDefinition functionDefinition = new FunctionDefinition(
						method.getName(), method.getParameterTypes(),
						method.getReturnType(), method.getName());
				result.add(functionDefinition);
			}
		}
		return result;
	}

	public FieldResolver getFunctionResolver(String name, MethodCallExpression methodCall) {
		Method[] methods = this.clazz.getDeclaredMethods();
		for (Method method : methods) {
			// The first declared method with the name wins, so with overloads the reflection
			// order, which is unspecified, decides which return type is followed.
			if(method.getName().equals(name)){
				Class<?> returnType = method.getReturnType();
				return returnType != null ? new ClassFieldResolver(returnType) : null;
			}
		}
		return null;
	}
}
