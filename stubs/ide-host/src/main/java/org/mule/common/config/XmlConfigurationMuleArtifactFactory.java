// Stand-in for org.mule.common.config.XmlConfigurationMuleArtifactFactory (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.config;

public class XmlConfigurationMuleArtifactFactory {
}
