/*
 * Wraps another JSON type so that JSON null is accepted as well as whatever the inner type
 * accepts. Explanations come from the inner type, and the type reports itself as optional and as
 * neither primitive, array nor object.
 */
package com.garletia.mule.datamapper.jsonschema;

import org.json.JSONObject;

public class OptionalType implements JSONType {

	private JSONType innerType;
	
	public OptionalType(JSONType innerType) {
		this.innerType = innerType;
	}
	
	@Override
	public boolean contains(Object obj) {
		// The null check runs first, so the inner type is never asked about JSONObject.NULL.
		if (JSONObject.NULL.equals(obj)) {
			return true;
		}
		return innerType.contains(obj);
	}

	@Override
	public java.lang.String explain(Object obj) {
		return innerType.explain(obj);
	}

	@Override
	public boolean isOptional() {
		return true;
	}

	@Override
	public boolean isJSONPrimitive() {
		return false;
	}

	@Override
	public boolean isJSONArray() {
		return false;
	}

	@Override
	public boolean isJSONObject() {
		return false;
	}

}
