/*
 * Reader mapping producer for JSON payloads. Top-level context XPaths lose their leading slash and
 * are placed under a new "/root" context. A parentless context takes its path from the input's
 * "__sourcePath", rebased onto "{}/object" or "{}/array" to match the root data structure.
 * getJsonPath picks that base, toJsonXPath rewrites the prefix, and buildPathForMappingContext
 * hands the result to the inherited path building.
 */
package com.garletia.mule.datamapper.ui.graph.service.impl;

import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.impl.DataStructure;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.Map;

import org.aldetec.component.tree.reader.mappping.MappingContext;

public class JSONTreeReaderMappingProducer extends TreeReaderMappingProducer {

    public JSONTreeReaderMappingProducer() {
        super(false);
    }

    @Override
    protected MappingContext setRelativeXPathToContexts(MappingContext topContext, Map<IMetadataAssociation, MappingContext> topLevels) {
        for (Map.Entry<IMetadataAssociation, MappingContext> entry : topLevels.entrySet()) {
            MappingContext context = entry.getValue();
            String contextXPath = context.getXPath();
            // "/items" becomes "items", so the path is relative to the root context added below.
            if (contextXPath.startsWith("/")) {
                context.setXPath(contextXPath.substring(1));
            }
        }
        // The returned context is a new root with topContext as its only child, not topContext
        // itself.
        MappingContext rootContext = new MappingContext();
        rootContext.setXPath("/root");
        rootContext.addChild(topContext);
        return rootContext;
    }

    @Override
    protected String buildPathForMappingContext(GraphMetadata parentMetadata, String currentPath, IMetadataAssociation metadataAssociation) {
    	String path = null;
		if (parentMetadata == null) {
			// getJsonPath returns null when the input has no __sourcePath property; the given
			// path is then kept.
			XPath input = getJsonPath(metadataAssociation.getInput());
			path = input != null ? input.getExpression() : currentPath;
		} else {
			// Nested contexts keep the path they were given.
			path = currentPath;
		}
        return super.buildPathForMappingContext(parentMetadata, path, metadataAssociation);
    }


    protected XPath getJsonPath(ElementBase element) {
        // get the property __sourcePath on the element and lookup our structure token /object or /array
        // if missing, use it, else if present but not matching, replace
        // use the resolved value as the base path for the MappingContext
        ExString pathProperty = (ExString) element.getPropertyValue("__sourcePath");
        if (pathProperty != null) {
            String value = pathProperty.getValue();
            // Stays null unless the element is the root metadata or a field of the root. In that
            // case toJsonXPath returns the source path unchanged.
            String basePath = null;
            if (element instanceof GraphMetadata) {
                GraphMetadata metadata = (GraphMetadata) element;
                if (TreeMetadataUtils.isRootNode(metadata)) {
                    DataStructure dataStructure = TreeMetadataUtils.getDataStructure(metadata);
                    // Any structure other than OBJECT, including null, selects the array base.
                    if (dataStructure != DataStructure.OBJECT) {
                        basePath = "{}" + "/array";
                    } else {
                        basePath = "{}" + "/object";
                    }
                }
            } else if (element instanceof FieldMetadata) {
                GraphMetadata parentMetadata = ((FieldMetadata) element).getParentMetadata();
                // A field takes its base from its parent metadata's structure.
                if (TreeMetadataUtils.isRootNode(parentMetadata)) {
                    DataStructure dataStructure = TreeMetadataUtils.getDataStructure(parentMetadata);
                    if (dataStructure != DataStructure.OBJECT) {
                        basePath = "{}" + "/array";
                    } else {
                        basePath = "{}" + "/object";
                    }
                }
            }
            return XPath.fromString(toJsonXPath(value, basePath));
        }
        return null;
    }

    protected String toJsonXPath(String sourcePath, String baseJsonXPath) {
        String jsonXPath = sourcePath;
        // With "{}/list/name" and base "{}/object", the search starts at index 4 and finds the
        // slash at 7. Characters 0 to 7 are replaced by "{}/object/", giving "{}/object/name".
        // Paths that already start with the base are kept.
        if(baseJsonXPath != null && !sourcePath.startsWith(baseJsonXPath)) {
            int nextSlash = sourcePath.indexOf("/", "{}/".length() + 1);
            if(nextSlash > 0)
            {
                StringBuilder jsonXPathBuilder = new StringBuilder(sourcePath);
                jsonXPath = jsonXPathBuilder.replace(0, nextSlash + 1, baseJsonXPath + "/").toString();
            } else {
                // No later slash, as in "{}/list", leaves just the base plus "/", here
                // "{}/object/".
                jsonXPath = baseJsonXPath + "/";
            }
        }
        return jsonXPath;
    }
}
