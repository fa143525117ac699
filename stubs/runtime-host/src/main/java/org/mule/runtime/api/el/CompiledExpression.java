// Stand-in for the runtime host type org.mule.runtime.api.el.CompiledExpression: called members only.
package org.mule.runtime.api.el;

public interface CompiledExpression {
  String expression();
}
