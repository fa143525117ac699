// Stand-in for the host's APIkit org.mule.module.apikit.injector.RamlUpdater: called members only.
package org.mule.module.apikit.injector;

public interface RamlUpdater {
    RamlUpdater injectTrait(String name, String yaml);
    RamlUpdater applyTrait(String name, String... actionRefs);
    RamlUpdater injectSecuritySchemes(String name, String yaml);
    RamlUpdater applySecurityScheme(String name, String... actionRefs);
    void resetAndUpdate();
}
