/*
 * Builds a JFace tree of lookup tables: a root node wrapping the accessor, one child per lookup
 * table, and under each table a leaf for every field of that table's metadata. Parent and child
 * links are set on both sides at each level, because TreeNode keeps them as separate fields. Each
 * field leaf wraps a LookupTableFieldDecorator that records whether the field is a key.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.graph.ILookupTable;
import com.garletia.mule.datamapper.ui.graph.ISimpleLookupTable;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TreeNode;

public class LookupTableTreeNodeBuilder {

	@SuppressWarnings("unchecked")
	public static TreeNode createLookupTableTreeNodes(LookupTablesAccessor accessor) {
        List<ILookupTable> lookups = accessor.getLookups();
        MetadataTreeNode result = createRootNode(accessor);
        
        List<TreeNode> children = new ArrayList<TreeNode>();
        
        for (ILookupTable lookupTable : lookups) {
        	MetadataTreeNode lookupNode = createLookupTreeNode(lookupTable);
        	children.add(lookupNode);
        	lookupNode.setParent(result);
        }
        // The array is sized to the list, so an accessor with no lookups gives a root with an
        // empty children array rather than null.
        result.setChildren(children.toArray(new TreeNode[children.size()]));
        return result;
	}

	public static MetadataTreeNode createRootNode(
			LookupTablesAccessor accessor) {
		return new MetadataTreeNode(accessor);
	}

	public static MetadataTreeNode createLookupTreeNode(
			ILookupTable lookupTable) {
		MetadataTreeNode lookupNode = new MetadataTreeNode(lookupTable);
    	GraphMetadata lookupTableMetadata = lookupTable.getMetadata();
    	List<FieldMetadata> lookupFields = TreeMetadataUtils.getFields(lookupTableMetadata);
    	List<TreeNode> lookupFieldsNodes = new ArrayList<TreeNode>();
    	
    	for (FieldMetadata fieldMetadata : lookupFields) {
    		boolean isKey = false;
    		// Only simple lookup tables report keys, so fields of any other table get false. A
    		// field counts as a key when its name value appears in getKeysIds: with keys [id],
    		// field id is marked and field name is not.
    		if(lookupTable instanceof ISimpleLookupTable) {
    			isKey = ((ISimpleLookupTable)lookupTable).getKeysIds().contains(fieldMetadata.getName().getValue());    				
    		}
			MetadataTreeNode fieldNode = new MetadataTreeNode(new LookupTableFieldDecorator(fieldMetadata, isKey, lookupTable));
			lookupFieldsNodes.add(fieldNode);
			fieldNode.setParent(lookupNode);
		}
    	lookupNode.setChildren(lookupFieldsNodes.toArray(new TreeNode[lookupFieldsNodes.size()]));
		return lookupNode;
	}

}
