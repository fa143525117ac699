// Stand-in for the host's DefaultExpressionLanguageFactoryService: only the members the project calls.
package org.mule.runtime.api.el;

public interface DefaultExpressionLanguageFactoryService {
}
