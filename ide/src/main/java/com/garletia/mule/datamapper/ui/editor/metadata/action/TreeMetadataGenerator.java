/*
 * Converts a TreeMetadataElement tree into a flat list of GraphMetadata, one for the root and one
 * for each list element, filling each with FieldMetadata through the injected factory.
 * generateMetadata starts at the root, and addChildren then recurses through the tree. Fields go
 * into the current metadata at the current XPath. Simple elements only extend the XPath, while
 * list elements open a nested metadata. The list is instance state: it is cleared on each call and
 * returned as the same object.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.action;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataElement;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.ITreeMetadataFactory;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.UniqueNames;
import com.garletia.mule.datamapper.ui.graph.ListMetadataType;
import com.garletia.mule.datamapper.ui.utils.QNameUtils;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Class for generating {@link GraphMetadata} from {@link TreeMetadataElement}.
 * <p>
 * This class processes whole {@link TreeMetadataElement} tree into sequence of
 * {@link GraphMetadata} objects. For each GraphMetadata, it generates
 * {@link FieldMetadata} objects.
 * 
 */
public class TreeMetadataGenerator implements IFromOppositeMetadataGenerator {

    /**
     * Filled in pre-order, because createMetadata adds each metadata before its children are
     * visited, so a parent always comes before its nested lists.
     */
    private List<GraphMetadata> metadataList = new ArrayList<GraphMetadata>();
    private ITreeMetadataFactory metadataFactory;

    public TreeMetadataGenerator(ITreeMetadataFactory metadataFactory) {
        this.metadataFactory = metadataFactory;
    }

    @Override
    public List<GraphMetadata> generateMetadata(TreeMetadataElement element) {
        // Cleared so that a reused generator does not carry metadata over from an earlier tree;
        // because the caller receives this same list, a later call changes what it holds.
        metadataList.clear();
        // first element is always for root object - no matter what its named
        GraphMetadata graphMetadata = createMetadata(element, null, null);
        // Example: a root order with field id, simple element address holding field city, and list
        // element items holding field sku yields two metadata. The first is order, with id at
        // XPath order and city at order/address; the second is items, with sku.
        addChildren(element, graphMetadata, new XPath(null, createQName(element), null));
        // Runs only after the whole tree is walked, because simple elements flatten their fields
        // into the root, so names from different levels can clash here. Nested lists are
        // deduplicated in handleListElementMetadata instead.
        UniqueNames.makeFieldsNameUnique(graphMetadata);
        sortFields();
        return metadataList;
    }

    protected void sortFields() {
        for (GraphMetadata metadata : metadataList) {
            TreeMetadataUtils.sortFields(metadata);
        }
    }

    protected GraphMetadata createMetadata(TreeMetadataElement element, GraphMetadata parentMetadata, XPath parentXPath) {
        QName qname = createQName(element);

        GraphMetadata graphMetadata;
        if (element.getType() instanceof ListMetadataType) {
            graphMetadata = metadataFactory.createListMetadata(parentMetadata, parentXPath, qname);
        } else {
            graphMetadata = metadataFactory.createSimpleMetadata(parentMetadata, parentXPath, qname);
        }
        metadataList.add(graphMetadata);
        return graphMetadata;
    }

    protected void handleField(TreeMetadataElement element, GraphMetadata parentMetadata, XPath parentXPath) {
        FieldMetadata addField = metadataFactory.addField(parentMetadata, parentXPath, createQName(element),
                element.getName(), element.getType());
        if (element.getImplementationClass() != null) {
            TreeMetadataUtils.setImplementationClass(addField, element.getImplementationClass());
        }
    }
    
    protected QName createQName(TreeMetadataElement element) {
        return new QName(QNameUtils.escapeName(element.getName()));
    }

    protected void handleElementMetadata(TreeMetadataElement element, GraphMetadata parentMetadata, XPath parentXPath) {
        QName qname = createQName(element);
        XPath elementXPath = new XPath(parentXPath, qname, qname.getPrefix());
        addChildren(element, parentMetadata, elementXPath);
    }

    protected void handleListElementMetadata(TreeMetadataElement element, GraphMetadata parent, XPath parentXPath) {
        GraphMetadata parentMetadata = createMetadata(element, parent, parentXPath);
        // Children are addressed from the new metadata's own XPath rather than parentXPath, so
        // their paths start at the list.
        addChildren(element, parentMetadata, TreeMetadataUtils.getMetadataXPath(parentMetadata));
        UniqueNames.makeFieldsNameUnique(parentMetadata);
    }

    protected void addChildren(TreeMetadataElement element, GraphMetadata parentMetadata, XPath parentXPath) {
        // Children that are neither a field, a list element nor a simple element are skipped,
        // along with their subtrees.
        for (TreeMetadataElement child : element.getChildren()) {
            if (child.isField()) {
                handleField(child, parentMetadata, parentXPath);
            } else if (child.isListElement()) {
                handleListElementMetadata(child, parentMetadata, parentXPath);
            } else if (child.isSimpleElement()) {
                handleElementMetadata(child, parentMetadata, parentXPath);
            }

        }
    }

}
