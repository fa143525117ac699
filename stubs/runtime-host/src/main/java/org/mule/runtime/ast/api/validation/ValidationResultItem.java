// Stand-in for the runtime host type org.mule.runtime.ast.api.validation.ValidationResultItem: called members only.
package org.mule.runtime.ast.api.validation;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.ComponentParameterAst;
public final class ValidationResultItem {
  private final List<ComponentAst> components;
  private final List<ComponentParameterAst> parameters;
  private final Validation validation;
  private final String message;
  private final Map<String, String> additionalData;
  private ValidationResultItem(List<ComponentAst> components, List<ComponentParameterAst> parameters, Validation validation,
                               String message, Map<String, String> additionalData) {
    this.components = components;
    this.parameters = parameters;
    this.validation = validation;
    this.message = message;
    this.additionalData = additionalData;
  }
  public static ValidationResultItem create(ComponentAst component, List<ComponentParameterAst> parameters,
                                            Validation validation, String message, Map<String, String> additionalData) {
    return new ValidationResultItem(Collections.singletonList(component), parameters, validation, message, additionalData);
  }
  public static ValidationResultItem create(ComponentAst component, List<ComponentParameterAst> parameters,
                                            Validation validation, String message) {
    return create(component, parameters, validation, message, Collections.emptyMap());
  }
  public List<ComponentAst> getComponents() { return components; }
  public List<ComponentParameterAst> getParameters() { return parameters; }
  public Validation getValidation() { return validation; }
  public String getMessage() { return message; }
  public Map<String, String> getAdditionalData() { return additionalData; }
}
