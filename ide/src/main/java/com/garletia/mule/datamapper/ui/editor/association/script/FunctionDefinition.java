package com.garletia.mule.datamapper.ui.editor.association.script;

/**
 * A function that a script may call, as offered for completion: its name, parameter types,
 * return type (null for none) and description.
 */
public class FunctionDefinition {

	private final String name;
	private final Class<?>[] parameterTypes;
	private final Class<?> returnType;
	private final String description;

	public FunctionDefinition(String name, Class<?>[] parameterTypes, Class<?> returnType, String description) {
		this.name = name;
		this.parameterTypes = parameterTypes == null ? new Class<?>[0] : parameterTypes;
		this.returnType = returnType;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public Class<?>[] getParameterTypes() {
		return parameterTypes;
	}

	public Class<?> getReturnType() {
		return returnType;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The text a completion inserts: the name and the opening parenthesis, closed at once when
	 * the function takes no arguments.
	 */
	public String getSignature() {
		return parameterTypes.length == 0 ? name + "()" : name + "(";
	}

	/**
	 * The text a completion shows, e.g. {@code str2date(String,String) : Date}.
	 */
	public String getFullSignature() {
		StringBuilder result = new StringBuilder(name).append('(');
		for (int i = 0; i < parameterTypes.length; i++) {
			if (i > 0) {
				result.append(',');
			}
			result.append(parameterTypes[i] == null ? "Object" : parameterTypes[i].getSimpleName());
		}
		result.append(')');
		if (returnType != null) {
			result.append(" : ").append(returnType.getSimpleName());
		}
		return result.toString();
	}

	@Override
	public String toString() {
		return getFullSignature();
	}
}
