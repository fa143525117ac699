// Stand-in for org.mule.tooling.model.module.GlobalDefinition (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.model.module;

public class GlobalDefinition {
}
