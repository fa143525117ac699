/*
 * Presents one transform node of the ETL graph as a mapping between an input and an output
 * metadata. The input and output are read lazily from the connector on the node's first input or
 * output port and then cached, and the setters write both the connector and the cache. XPath rules
 * are extra child fields, tagged with an artificial type, under the root field of the input
 * metadata; createRule builds such a field and addRule attaches it. Equality and hashing depend
 * only on the wrapped node.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataRule;
import com.garletia.mule.datamapper.ui.graph.IScript;
import com.garletia.mule.datamapper.ui.graph.IScriptAnalyzer;
import com.garletia.mule.datamapper.ui.graph.IValidateAware;
import com.garletia.mule.datamapper.ui.graph.ScriptFactory;
import com.garletia.mule.datamapper.ui.graph.ScriptToolsFactory;
import com.garletia.mule.datamapper.ui.graph.ScriptValidatorFactory;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;
import com.garletia.mule.datamapper.ui.graph.ValidationMessage;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mule.tooling.core.model.IMuleProject;

public class MetadataAssociationAdaptor implements IMetadataAssociation {

  private ETLComponent etlComponent;

  private GraphMetadata inputMetadata;

  private GraphMetadata outputMetadata;

  private IScript script;

  private IScriptAnalyzer scriptAnalyzer;

  /**
   * The script and its analyzer are built once here; the analyzer receives this adaptor before the
   * three-argument constructor has set any metadata.
   */
  public MetadataAssociationAdaptor(ETLComponent etlComponent) {
    super();
    setEtlComponent(etlComponent);
    script = ScriptFactory.getScript(etlComponent);
    scriptAnalyzer = ScriptToolsFactory.getScriptAnalyzer(this);
  }

  public MetadataAssociationAdaptor(ETLComponent etlComponent,
      GraphMetadata inputMetadata, GraphMetadata outpuMetadata) {
    this(etlComponent);
    this.inputMetadata = inputMetadata;
    this.outputMetadata = outpuMetadata;
  }

  @Override
  public GraphMetadata getInput() {
    // Stays null when the node has no input ports; once cached, later connector changes are not
    // seen until setInput is called.
    if ((this.inputMetadata == null) && (!this.getEtlComponent().getInputPorts().isEmpty())) {
      this.inputMetadata = this.getInputConnector().getMetadata();
    }
    return this.inputMetadata;
  }

  public Connector getInputConnector() {
    return ((Port) this.getEtlComponent().getInputPorts().get(0)).getConnector();
  }

  @Override
  public GraphMetadata getOutput() {
    // Same lazy lookup as getInput, on the first output port's connector.
    if ((this.outputMetadata == null) && (!this.getEtlComponent().getOutputPorts().isEmpty())) {
      this.outputMetadata = this.getOutputConnector().getMetadata();
    }
    return this.outputMetadata;
  }

  public Connector getOutputConnector() {
    return ((Port) this.getEtlComponent().getOutputPorts().get(0)).getConnector();
  }

  @Override
  public void setScript(IScript script) {
    this.script = script;
  }

  @Override
  public void setOutput(GraphMetadata output) {
    getOutputConnector().setMetadata(output);
    outputMetadata = output;
  }

  @Override
  public void setInput(GraphMetadata input) {
    getInputConnector().setMetadata(input);
    inputMetadata = input;
  }

  @Override
  public IScript getScript() {
    return this.script;
  }

  @Override
  public List<IMetadataRule> getRules() {

    List<IMetadataRule> result = new ArrayList<IMetadataRule>();
    // Only the direct children of the input's first field are checked; a child counts as a rule
    // when its __artificialType text is XPATH.
    List<FieldMetadata> childFields = ((FieldMetadata) getInput().getFields().get(0)).getChildFields();
    for (FieldMetadata sourceField : childFields) {
      Object artificialTypeProperty = sourceField.getPropertyValue("__artificialType");
      if (artificialTypeProperty != null && artificialTypeProperty.toString().equals("XPATH")) {
        result.add(new MetadataRuleAdaptor(sourceField));
      }
    }
    return Collections.unmodifiableList(result);
  }

  @Override
  public void addRule(IMetadataRule rule) {
    FieldMetadata sourceField = ((MetadataRuleAdaptor) rule).getSourceField();
    ((FieldMetadata) this.getInput().getFields().get(0)).getChildFields().add(sourceField);
  }

  /**
   * The new field is typed as string with an empty __xpath and is not added to the root field's
   * children until addRule is called.
   */
  @Override
  public IMetadataRule createRule(String name) {
    FieldMetadata rootField = (FieldMetadata) this.getInput().getFields().get(0);
    FieldMetadata sourceField = new FieldMetadata(this.getInput(), rootField);

    sourceField.setName(new ExString(TreeMetadataUtils.createFieldName(name, this.getInput())));
    sourceField.setLabel(new ExString(name));
    SimpleMetadataFieldType.String.setTypeToField(sourceField);
    sourceField.setPropertyValue("__artificialType", new ExString("XPATH"));
    sourceField.setPropertyValue("__xpath", new ExString(""));
    return new MetadataRuleAdaptor(sourceField);
  }

  @Override
  public boolean removeRule(IMetadataRule rule) {
    return ((FieldMetadata) this.getInput().getFields().get(0)).getChildFields()
        .remove(((MetadataRuleAdaptor) rule).getSourceField());
  }

  @Override
  public void setFilterCondition(String condition) {
    if (condition == null) {
      getEtlComponent().setPropertyValue("__xpath_cond", condition);
    } else {
      condition = condition.replaceAll("\"", "\'");
      getEtlComponent().setPropertyValue("__xpath_cond", new ExString(condition));
    }
  }

  /**
   * Returns the input's source path relative to its parent metadata's path by cutting off the
   * parent expression plus one separator. Example: a parent of "/a/b" (length 4) and an own path
   * of "/a/b/c" give substring(5) = "c". The own expression must start with the parent's, and both
   * metadata must carry __sourcePath; with no parent, the full expression is returned.
   */
  @Override
  public String getRelativeXPath() {

    if (!supportXPath()) {
      return null;
    }

    ExString xpathProperty = (ExString) getInput().getPropertyValue("__sourcePath");
    String rootXpath = xpathProperty.getValue();

    XPath xpathObject = XPath.fromString(rootXpath);
    GraphMetadata parentMetadata =
        TreeMetadataUtils.getParent(getInput(), new DefaultMetadataContainer(etlComponent.getGraph()));
    String expression = xpathObject.getExpression();
    if (parentMetadata != null) {
      ExString parentPath = (ExString) parentMetadata.getPropertyValue("__sourcePath");
      XPath parentXPath = XPath.fromString(parentPath.getValue());
      String parentExpression = parentXPath.getExpression();
      expression = expression.substring(parentExpression.length() + 1);
    }
    return expression;
  }

  @Override
  public boolean supportXPath() {
    // Input metadata with a __sourcePath property counts as XPath-capable, which getRelativeXPath
    // needs before reading that path.
    if (this.getInput().getPropertyValue("__sourcePath") != null) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public String getName() {

    return getEtlComponent().getName().getValue();
  }

  @Override
  public void setName(String name) {
    getEtlComponent().setName(new ExString(name));
  }

  public void setEtlComponent(ETLComponent etlComponent) {
    this.etlComponent = etlComponent;
  }

  public ETLComponent getEtlComponent() {
    return this.etlComponent;
  }

  /**
   * Parses the name of the port at the far end of the node's first outgoing connector as a number,
   * so that port name must consist of digits.
   */
  @Override
  public Integer getInputPort() {

    Port otherPort = ((Connector) etlComponent.getOutputConnectors().get(0)).getInputPort();
    return Integer.valueOf(otherPort.getName());
  }

  @Override
  public Integer getOutputPort() {

    ETLComponent component = etlComponent;
    return getOutputPort(component);

  }

  /**
   * Walks upstream through SIMPLE_COPY nodes to the first other component and returns the number
   * of the output port that feeds the chain. Example: reader port 2 → copy → this transform yields
   * 2. Each node on the way must have an input connector.
   */
  protected Integer getOutputPort(ETLComponent component) {
    Connector connector = (Connector) component.getInputConnectors().get(0);

    ETLComponent source = connector.getSource();
    if (source.getType().getValue().equals("SIMPLE_COPY")) {
      return getOutputPort(source);
    } else {
      Port otherPort = connector.getOutputPort();
      return Integer.valueOf(otherPort.getName());
    }
  }

  @Override
  public String getFilterCondition() {
    // Returns null when no condition was set or when it was cleared with null.
    Object cond = getEtlComponent().getPropertyValue("__xpath_cond");
    if (cond instanceof ExString) {
      return ((ExString) cond).toString();
    }

    return null;
  }

  /**
   * Based on the wrapped node alone, so that it stays consistent with equals.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((etlComponent == null) ? 0 : etlComponent.hashCode());
    return result;
  }

  /**
   * Two adaptors over the same node are equal whatever metadata or script each one holds.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof MetadataAssociationAdaptor)) {
      return false;
    }
    MetadataAssociationAdaptor other = (MetadataAssociationAdaptor) obj;
    if (etlComponent == null) {
      if (other.etlComponent != null) {
        return false;
      }
    } else if (!etlComponent.equals(other.etlComponent)) {
      return false;
    }
    return true;
  }

  @Override
  public List<ValidationMessage> validate(IMuleProject muleProject) {
    // The validator is chosen from the current script on each call, so a script swapped in through
    // setScript is the one validated.
    IValidateAware scriptValidator = ScriptValidatorFactory.getScriptValidator(this.getScript(), this);
    return scriptValidator.validate(muleProject);

  }

  @Override
  public String toString() {
    if (this.getEtlComponent() != null) {
      return this.getEtlComponent().getName().getValue();
    }
    return super.toString();
  }

  @Override
  public IScriptAnalyzer getScriptAnalyzer() {
    return this.scriptAnalyzer;
  }
}
