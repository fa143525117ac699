/*
 * Contract for models that hold a quote-string flag and a quote character.
 */
package com.garletia.mule.datamapper.ui.graph;

public interface QuotePropertyAware {

	void setQuoteString(boolean quoteString);

	void setQuoteCharacter(String quoteCharacter);

	String getQuoteCharacter();

	boolean isQuoteString();

}
