/*
 * Keeps one shared policy object per field delimiter string in a static registry, seeded with
 * eight delimiters when the class loads. A lookup reuses a registered policy whose delimiter
 * matches, and otherwise creates and registers a new one. Equal delimiters therefore resolve to
 * the same instance.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.garletia.mule.datamapper.ui.graph.ICSVFormatProperties.IDelimiterPolicy;

import java.util.ArrayList;
import java.util.List;

public class DelimiterPolicy implements IDelimiterPolicy {

	/**
	 * Declared above the static block so that it is initialized first; the calls in that block
	 * would otherwise find it null.
	 */
	private static final List<DelimiterPolicy> delimiterPolicies = new ArrayList<DelimiterPolicy>();
	// fields
	private final String fieldDelimiter;

	private DelimiterPolicy(String fieldDelimiter) {
		this.fieldDelimiter = fieldDelimiter;
	}

	
	public static IDelimiterPolicy[] getDelimiterPolicies() {
		
		// Returns a new array on each call, so callers can change the array without touching the
		// registry.
		return delimiterPolicies.toArray(new DelimiterPolicy[0]);
	}
	
	/**
	 * Factory method to create a default delimiter policy
	 * @param fieldDelimiter
	 * @return the existing policy for the delimiter, or a newly registered one
	 */
	public static IDelimiterPolicy createDelimiterPolicy(String fieldDelimiter) {
		// Null is rejected so that no policy with a null delimiter is ever registered.
		if(fieldDelimiter == null){
			throw new IllegalArgumentException(
					"Invalid field delimiter");
		}
		
		for (DelimiterPolicy p : delimiterPolicies) { 
			if(p.getFieldDelimiter().equals(fieldDelimiter)) {
				return p;
			}
		}
		
		DelimiterPolicy newDelimiterPolicy = new DelimiterPolicy(fieldDelimiter);
		delimiterPolicies.add(newDelimiterPolicy);
		
		return newDelimiterPolicy;
		
	}

	@Override
	public String toString() {
		// Renders a sample row of three fields separated by the delimiter, ending in the field 10.
		return new StringBuilder("John")
		.append(this.getFieldDelimiter())
		.append("Doe")
		.append(this.getFieldDelimiter())
		.append("10")
		.toString();
	}

	// GETTERS
	@Override
	public String getFieldDelimiter() {
		return fieldDelimiter;
	}


	// OVERRIDE
	 @Override
	 public int hashCode() {
	 final int prime = 31;
	 int result = 1;
	 // The hash comes only from the delimiter, consistent with equals, which also compares only
	 // the delimiter.
	 result = prime * result+ ((fieldDelimiter == null) ? 0 : fieldDelimiter.hashCode());
	 return result;
	 }

	 @Override
	 public boolean equals(Object obj) {
	 if (this == obj)
		 return true;
	 if (obj == null)
		 return false;
	 if (!(obj instanceof DelimiterPolicy))
		 return false;
	 DelimiterPolicy other = (DelimiterPolicy) obj;
	 if (fieldDelimiter == null) {
		 if (other.fieldDelimiter != null)
			 return false;
	 } else if (!fieldDelimiter.equals(other.fieldDelimiter))
		 return false;
	 return true;
	 }
	
	 public static IDelimiterPolicy getDelimiterFromPolicy(String delimiter) {
			IDelimiterPolicy[] values = DelimiterPolicy.getDelimiterPolicies();
			for (IDelimiterPolicy delimiterPolicy : values) {
				if(delimiterPolicy.getFieldDelimiter().equals(delimiter)) {
					return delimiterPolicy;
				}
			}
			
			// A null delimiter matches nothing above and reaches createDelimiterPolicy, which
			// throws IllegalArgumentException.
			return DelimiterPolicy.createDelimiterPolicy(delimiter);
		}

	static {
		createDelimiterPolicy(",");
		createDelimiterPolicy(";");
		createDelimiterPolicy(":");
		createDelimiterPolicy("|");
		createDelimiterPolicy("#");
		createDelimiterPolicy("\t");
		createDelimiterPolicy(".");	
		createDelimiterPolicy("^");
	}

}
