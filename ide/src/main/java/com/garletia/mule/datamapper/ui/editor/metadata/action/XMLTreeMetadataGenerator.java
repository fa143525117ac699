/*
 * Specializes TreeMetadataGenerator for XML trees. Fields keep their source order, and names are
 * normalized except for the literal text(). Each childless simple element is given a text() String
 * child before the inherited flattening runs, and this step modifies the input tree.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.action;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataElement;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.ITreeMetadataFactory;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;

import javax.xml.namespace.QName;

import org.aldetec.util.string.StringUtils;

public class XMLTreeMetadataGenerator extends TreeMetadataGenerator {

    private static final String TEXT = "text()";

    public XMLTreeMetadataGenerator(ITreeMetadataFactory metadataFactory) {
        super(metadataFactory);
    }

    @Override
    protected void sortFields() {
          //xml fields keep their original order
    }
    
    @Override
    protected QName createQName(TreeMetadataElement element) {
        String name = element.getName();
        if (name.equals(TEXT)) {
            return new QName(name);
        } 
        // Other names go through StringUtils.normalizeName; text() is exempt, so it stays a
        // literal text() node test instead of being rewritten.
        return new QName(StringUtils.normalizeName(name));
    }

    @Override
    protected void handleElementMetadata(TreeMetadataElement element, GraphMetadata parentMetadata, XPath parentXPath) {
        if (!element.hasChildren()) {
            //elements without children always get a text() child
            QName parentQName = element.getQname();
            // The text() child takes the parent's namespace URI and prefix, so it is qualified the
            // same way as its element.
            QName name = new QName(parentQName.getNamespaceURI(), TEXT, parentQName.getPrefix());
            element.addChild(new TreeMetadataElement(SimpleMetadataFieldType.String, name));
        }
        super.handleElementMetadata(element, parentMetadata, parentXPath);
    }
}
