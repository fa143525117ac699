package com.garletia.mule.datamapper.ui.graph;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.graph.impl.DataStructure;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Creates default mappings between the input and the output metadata of a data mapper flow.
 * 
 * <pre>
 * * For the root elements:
 * 	- the input root is mapped to the output root
 * 	- if the input is a list and the output is not a list, the first list child of the output root is used instead;
 * 	  if there is none, no mapping is created
 * * For the children elements
 * 	- if both sides have exactly one child, the children are mapped to each other
 * 	- otherwise the children are matched by name, each output child being mapped at most once
 * 	- the children are mapped recursively
 * </pre>
 * 
 *
 */
public class DefaultMappingBuilder {

	private IDataMapperFlow mappingFlow;

	public DefaultMappingBuilder(IDataMapperFlow mappingFlow) {
		this.mappingFlow = mappingFlow;
	}

	/**
	 * Replaces every existing mapping: the flow is cleared first, and stays empty if no root pair
	 * can be found.
	 */
	public void generateMappings(ScriptType type) {
		IMetadataAccessor<IMappingFormatProperties> inputMetadataAccessor = getMappingFlow().getInputMetadata();
		IMetadataAccessor<IMappingFormatProperties> outputMetadataAccessor = getMappingFlow().getOutputMetadata();
		getMappingFlow().clearMappings();
		
		GraphMetadata rootInputMetadata = TreeMetadataUtils.getRootGraphMetadata(inputMetadataAccessor.getGraphMetadata());
		GraphMetadata rootOutputMetadata = TreeMetadataUtils.getRootGraphMetadata(outputMetadataAccessor.getGraphMetadata());
		
		boolean inputList = isList(rootInputMetadata);
		// A list input cannot feed a non-list output root, so the first list child of the output
		// root takes its place. rootOutputMetadata is set to null first so that no list child
		// means no mapping.
		if (inputList && !isList(rootOutputMetadata) && rootOutputMetadata != null) {
			List<GraphMetadata> outputMetadataChildren = TreeMetadataUtils.getChildren(rootOutputMetadata, outputMetadataAccessor.getGraphMetadata());
			rootOutputMetadata = null;
			for (GraphMetadata graphMetadata : outputMetadataChildren) {
				if (isList(graphMetadata)) {
					rootOutputMetadata = graphMetadata;
					break;
				}
			}
		}
		
		if (rootInputMetadata == null || rootOutputMetadata == null) {
			return;
		}

		IScriptBuilder scriptBuilder = ScriptToolsFactory.getScriptBuilder(type);
		
		// The root pair is mapped before its children so that parent mappings precede child
		// mappings in the flow.
		String mappingCode = scriptBuilder.generateDefaultMapping(rootInputMetadata, rootOutputMetadata);
		IMetadataAssociation mapping = getMappingFlow().createMapping(rootInputMetadata, rootOutputMetadata, type, mappingCode, null);
		getMappingFlow().addMapping(mapping);

		generateChildMappings(scriptBuilder, type, rootInputMetadata, rootOutputMetadata);
	}

	/**
	 * Both single and multi dimensional collections count as lists; null is never a list.
	 */
	protected boolean isList(GraphMetadata rootInputMetadata) {
		if (rootInputMetadata != null && 
				( TreeMetadataUtils.getDataStructure(rootInputMetadata) == DataStructure.SINGLE_DIMENSIONAL_COLLECTION || 
				  TreeMetadataUtils.getDataStructure(rootInputMetadata) == DataStructure.MULTI_DIMENSIONAL_COLLECTION )) {
			return true;
		}
		return false;
	}

	private void generateChildMappings(IScriptBuilder scriptBuilder, ScriptType type, GraphMetadata rootInputMetadata, GraphMetadata rootOutputMetadata) {
		IMetadataAccessor<IMappingFormatProperties> inputMetadataAccessor = getMappingFlow().getInputMetadata();
		IMetadataAccessor<IMappingFormatProperties> outputMetadataAccessor = getMappingFlow().getOutputMetadata();

		List<GraphMetadata> inputMetadataChildren = TreeMetadataUtils.getChildren(rootInputMetadata, inputMetadataAccessor.getGraphMetadata());
		List<GraphMetadata> outputMetadataChildren = TreeMetadataUtils.getChildren(rootOutputMetadata, outputMetadataAccessor.getGraphMetadata());

		// Both sides empty ends the recursion.
		if (inputMetadataChildren.isEmpty() && outputMetadataChildren.isEmpty()) {
			return;
		}

		// A single child on each side is paired regardless of name.
		if (inputMetadataChildren.size() == 1 && outputMetadataChildren.size() == 1) {
			GraphMetadata inputChild = inputMetadataChildren.get(0);
			GraphMetadata outputChild = outputMetadataChildren.get(0);
			createAssociation(scriptBuilder, type, inputChild, outputChild);
		} else {   

			// Matching is by XPath name. Each input child takes the first unused output child with
			// that name, so duplicate names pair up in order. Children left unmatched get no
			// mapping.
			Set<String> alreadyMappedMetadata = new HashSet<String>(); //used in order to avoid assign to the same output node multiple times
			for (GraphMetadata inputChild : inputMetadataChildren) {
				String metadataName = TreeMetadataUtils.getMetadataXPathName(inputChild);
				for (GraphMetadata outputChild : outputMetadataChildren) {
					String outputName = TreeMetadataUtils.getMetadataXPathName(outputChild);
					
					if (outputName.equals(metadataName) && !alreadyMappedMetadata.contains(outputChild.getId())) {
						alreadyMappedMetadata.add(outputChild.getId());
						createAssociation(scriptBuilder, type, inputChild, outputChild);
						break;
					}
				}
			}
		}
	}

	/**
	 * An object output cannot be filled from a non-object input, so that pair and its whole
	 * subtree are skipped.
	 */
	private void createAssociation(IScriptBuilder scriptBuilder, ScriptType type, GraphMetadata inputChild, GraphMetadata outputChild) {
		boolean valid = true;
		
		//In case the output is an object and the input is not, we will generate no mapping
		if (TreeMetadataUtils.getDataStructure(outputChild) == DataStructure.OBJECT 
				&& TreeMetadataUtils.getDataStructure(inputChild) != DataStructure.OBJECT) {
			valid = false;
		}
		 
		if (valid) {
			String mappingCode  = scriptBuilder.generateDefaultMapping(inputChild, outputChild);
			IMetadataAssociation mapping = getMappingFlow().createMapping(inputChild, outputChild, type, mappingCode, null);
			getMappingFlow().addMapping(mapping);
			// Recurses only after the pair's own mapping has been added.
			generateChildMappings(scriptBuilder, type, inputChild, outputChild);
		}
	}

	public void setMappingFlow(IDataMapperFlow mappingFlow) {
		this.mappingFlow = mappingFlow;
	}

	public IDataMapperFlow getMappingFlow() {
		return mappingFlow;
	}
	
}
