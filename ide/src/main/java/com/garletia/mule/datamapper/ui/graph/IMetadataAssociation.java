/*
 * Links an input and an output GraphMetadata through a transformation IScript, named rules, a
 * filter condition and port numbers, and provides an IScriptAnalyzer. Validation comes from
 * IValidateAware.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.tordarel.gui.model.GraphMetadata;

import java.util.List;

public interface IMetadataAssociation extends IValidateAware {

  public static final String XPATH = "XPATH";

  public static final String ARTIFICIAL_TYPE = "__artificialType";

  public static final String XPATH_CONDITION_PROPERTY_NAME = "__xpath_cond";

  public abstract GraphMetadata getInput();

  public abstract GraphMetadata getOutput();

  public abstract void setScript(IScript script);

  public abstract void setOutput(GraphMetadata output);

  public abstract void setInput(GraphMetadata input);

  public abstract IScript getScript();

  public abstract String getRelativeXPath();

  public abstract boolean supportXPath();

  public String getName();

  public void setName(String aName);

  public List<IMetadataRule> getRules();

  public abstract void addRule(IMetadataRule newRule);

  public boolean removeRule(IMetadataRule rule);

  public IMetadataRule createRule(String name);

  /**
   * Both ports are boxed Integer values, so either one may be null.
   */
  public Integer getInputPort();

  public Integer getOutputPort();

  public String getFilterCondition();

  public void setFilterCondition(String condition);

  public IScriptAnalyzer getScriptAnalyzer();

}
