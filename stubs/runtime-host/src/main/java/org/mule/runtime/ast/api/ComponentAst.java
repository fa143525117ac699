// Stand-in for the runtime host type org.mule.runtime.ast.api.ComponentAst: called members only.
package org.mule.runtime.ast.api;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Stream;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.component.location.ComponentLocation;
/** One element of an app's configuration. */
public interface ComponentAst {
  ComponentIdentifier getIdentifier();
  TypedComponentIdentifier.ComponentType getComponentType();
  ComponentLocation getLocation();
  Optional<String> getComponentId();
  <M> Optional<M> getModel(Class<M> modelClass);
  /** The parameter of that group and name, or null. */
  ComponentParameterAst getParameter(String groupName, String paramName);
  Collection<ComponentParameterAst> getParameters();
  Stream<ComponentAst> directChildrenStream();
  Stream<ComponentAst> recursiveStream();
}
