package com.garletia.mule.datamapper.ui.editor.metadata.api;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloverDataMapperMetadataBuilder
{
    private List<GraphMetadata> availableMetadataList;

    private Map<XPath, IDataMapperMetadata> treeNodeLookup;

    public CloverDataMapperMetadataBuilder(final List<GraphMetadata> metadataList)
    {
        this.availableMetadataList = metadataList;
        this.treeNodeLookup = new HashMap<XPath, IDataMapperMetadata>();
    }

    /**
     * Builds the tree from the graph list and returns the node for the root graph, or null if the
     * root xpath has no node.
     */
    public IDataMapperMetadata build()
    {
        // Loop 1: Create a node for each metadata graph, keyed by its xpath
        for (final GraphMetadata metadata : availableMetadataList)
        {
            // Every graph must be registered first so that loop 2 finds real graph nodes as
            // parents before falling back to intermediate xpath nodes.
            IDataMapperMetadata graphMetadata = CloverMetadataFactory
                    .createGraphElement(metadata);
            treeNodeLookup.put(
                    TreeMetadataUtils.getMetadataXPath(metadata),
                    graphMetadata);
        }

        // Loop 2: Build intermediate node tree
        // In this loop we need to create the TreeNodes for the intermediate
        // nodes in the event there is no
        // metadata graph. Eg. '/doc/element/subelement'. Metadata graphs exist
        // for 'doc' and 'element' but not 'subelement'. Looping on the graphs
        // first allows us to add those
        // structural nodes after we have created the basic node in the
        // intermediate tree
        for (final GraphMetadata metadata : availableMetadataList)
        {
            final XPath metadataXPath = TreeMetadataUtils
                    .getMetadataXPath(metadata);
            final IDataMapperMetadata dataMapperMetadata = treeNodeLookup
                    .get(metadataXPath);
            // Null only when the graph's xpath has no parent path, i.e. it is the top of the tree
            // and is added to nobody.
            AbstractChildAwareCloverNodeMetadata parentGraphMetadata = getOrCreateParent(dataMapperMetadata);
            if (parentGraphMetadata != null)
            {
                parentGraphMetadata.addChild(dataMapperMetadata);
            }

            final List<FieldMetadata> fields = TreeMetadataUtils
                    .getFields(metadata);
            for (final FieldMetadata fieldMetadata : fields)
            {
                // Internal fields are skipped so they never show up as tree nodes.
                if (!TreeMetadataUtils.isInternalField(fieldMetadata))
                {
                    final IDataMapperMetadata fieldElement = CloverMetadataFactory
                            .createFieldElement(fieldMetadata);
                    // A field always has a parent path here; a field whose xpath had no parent
                    // would give null and fail on addChild.
                    final AbstractChildAwareCloverNodeMetadata parentFieldMetdata = getOrCreateParent(fieldElement);
                    parentFieldMetdata.addChild(fieldElement);
                }
            }
        }

        final GraphMetadata rootGraphMetadata = TreeMetadataUtils
                .getRootGraphMetadata(availableMetadataList);
        return treeNodeLookup.get(TreeMetadataUtils
                .getMetadataXPath(rootGraphMetadata));
    }

    /**
     * Finds the node for the parent of the given node's xpath, creating and linking missing
     * ancestors on the way; returns null at the top.
     */
    private AbstractChildAwareCloverNodeMetadata getOrCreateParent(final IDataMapperMetadata metadata)
    {
        // Assumes the node carries an xpath capability; a node without one yields null and
        // getParentPath fails.
        final XPath xpath = metadata
                .getCapability(CloverMetadataCapabilityType.XPATH);

        final XPath parentPath = xpath.getParentPath();
        if (parentPath != null)
        {
            IDataMapperMetadata parent = treeNodeLookup.get(parentPath);
            if (parent == null)
            {
                // Intermediate nodes are represented as XPath elements
                // Recurse...
                parent = CloverMetadataFactory.createXPathElement(parentPath);
                // Registered before recursing so a later lookup of the same path reuses this node
                // instead of creating a duplicate.
                treeNodeLookup.put(parentPath, parent);
                // Recursion ends at the first ancestor already in the lookup or at a path with no
                // parent; in the latter case granParent is null and addChild fails.
                final AbstractChildAwareCloverNodeMetadata granParent = getOrCreateParent(parent);
                granParent.addChild(parent);
            }
            // Cast holds because every node stored in the lookup is a graph or xpath node, both
            // child-aware.
            return (AbstractChildAwareCloverNodeMetadata) parent;
        }

        return null;
    }
}
