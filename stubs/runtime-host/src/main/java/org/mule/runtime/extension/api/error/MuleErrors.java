// Stand-in for the extensions API's core error types (those the project's tests name).
package org.mule.runtime.extension.api.error;

public enum MuleErrors implements ErrorTypeDefinition<MuleErrors> {
  EXPRESSION
}
