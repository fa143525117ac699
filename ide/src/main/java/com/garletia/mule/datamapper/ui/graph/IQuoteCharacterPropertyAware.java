/*
 * Gets and sets the quote character as a String; the property key is kept in QUOTE_CHARACTER_PROP.
 */
package com.garletia.mule.datamapper.ui.graph;

public interface IQuoteCharacterPropertyAware {

  final static String QUOTE_CHARACTER_PROP = "quoteCharacter";

  public void setQuoteCharacter(String quoteCharacter);

  public String getQuoteCharacter();

}
