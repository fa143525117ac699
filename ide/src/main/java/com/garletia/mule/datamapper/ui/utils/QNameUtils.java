package com.garletia.mule.datamapper.ui.utils;

import org.aldetec.util.string.TagName;

/**
 * 
 * Escapes and unescapes XML names using clover's TagName.
 * 
 */
public class QNameUtils {
	/**
	 * Encoding and decoding should round-trip through TagName.
	 */
	public static String escapeName(String name) {
		return TagName.encode(name);
	}

	public static String unEscapeName(String name) {
		return TagName.decode(name);
	}
}
