package com.garletia.mule.datamapper.ui.graph.impl;

import java.nio.charset.Charset;

import com.garletia.mule.datamapper.ui.editor.properties.IEncodingModel;

/**
 * A character encoding as the format properties hold it.
 */
public class Encoding implements IEncodingModel {

	private final Charset encoding;

	/**
	 * The charset is fixed at construction.
	 */
	public Encoding(Charset encoding) {
		this.encoding = encoding;
	}

	/**
	 * The platform's default encoding.
	 */
	public static Encoding getDefault() {
		return new Encoding(Charset.defaultCharset());
	}

	@Override
	public Charset getEncoding() {
		return encoding;
	}

	@Override
	public String toString() {
		// The charset's canonical name, for example "UTF-8", is what this model shows as text.
		return encoding.name();
	}
}
