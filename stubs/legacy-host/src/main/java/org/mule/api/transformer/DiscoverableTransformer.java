// Stand-in for the older-generation host's org.mule.api.transformer.DiscoverableTransformer: called members only.
package org.mule.api.transformer;

/** A transformer the registry may pick by its types; the higher weighting wins among several. */
public interface DiscoverableTransformer {
    int getPriorityWeighting();

    void setPriorityWeighting(int weighting);
}
