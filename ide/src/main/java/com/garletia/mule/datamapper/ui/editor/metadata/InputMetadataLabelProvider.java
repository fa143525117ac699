/*
 * Labels the input metadata tree. Bold and italic fonts, drag icons and tooltips tell the user
 * which nodes can be dragged into the current mapping. Every element passed in must be a TreeNode.
 * A field can be dragged only when a current mapping exists and the field's parent is that
 * mapping's input metadata. A metadata node can be dragged when there is no current mapping or
 * when the node is not the current input. The flow's input accessor and an input-side
 * PreviewResultAnalyzer come from the overrides.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.graph.IInputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.ILookupTable;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataRule;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;
import com.garletia.mule.datamapper.ui.preview.PreviewResultAnalyzer;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.mule.tooling.utils.eventbus.EventBus;

public class InputMetadataLabelProvider extends MetadataLabelProvider {

	public InputMetadataLabelProvider(EventBus bus) {
		super(bus);
	}

	@Override
	protected GraphMetadata getMetadata() {
		// This throws when there is no current mapping, so callers must check for one first, as
		// validateIsFieldDraggable does.
		return getCurrentMaping().getInput();
	}

	public Font getFont(Object element) {

		TreeNode treeNode = (TreeNode) element;

		// With no current mapping every node falls through to italic, including metadata and
		// argument nodes.
		if (getCurrentMaping() != null) {

			if (treeNode.getValue() instanceof FieldMetadata) {
				FieldMetadata fieldMetadata = (FieldMetadata) treeNode.getValue();
				if (validateIsFieldDraggable(fieldMetadata)) {
					// A field that is not draggable gets no bold here and falls through to the
					// italic font.
					return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
				}

			} else if (treeNode.getValue() instanceof GraphMetadata) {
				// Metadata nodes, input arguments, associations, rules and lookup tables are bold
				// whether or not they can be dragged.
				return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);

			} else if (treeNode.getValue() instanceof InputArgument || treeNode.getValue() instanceof IInputArgumentsAccessor) {
				return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);

			} else if (treeNode.getValue() instanceof IMetadataAssociation || treeNode.getValue() instanceof IMetadataRule
						|| treeNode.getValue() instanceof ILookupTable || treeNode.getValue() instanceof LookupTablesAccessor) {
				return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
			}
		}

		return JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);
	}

	public Image getToolTipImage(Object object) {
		TreeNode treeNode = (TreeNode) object;
		if (treeNode.getValue() instanceof GraphMetadata) {
			// If the node is not draggable, the method falls through and returns null, so no
			// tooltip image is shown.
			if (validateIsMetadataDraggable(treeNode))
				return DataMapperImages.get().getImageByPath("icons/elementlist-drag-16x16.png"); //$NON-NLS-1$
		} else if (treeNode.getValue() instanceof FieldMetadata) {
			FieldMetadata fieldMetadata = (FieldMetadata) treeNode.getValue();
			if (validateIsFieldDraggable(fieldMetadata))
				return DataMapperImages.get().getImageByPath("icons/attribute-drag-16x16.png"); //$NON-NLS-1$
		}
		return null;
	}

	public String getToolTipText(Object element) {
		TreeNode treeNode = (TreeNode) element;
		if (treeNode.getValue() instanceof GraphMetadata) {
			if (validateIsMetadataDraggable(treeNode))
				return "Drag it to an output element list or to the root node, to create a new Element Mapping and then map its attributes.";
		} else if (treeNode.getValue() instanceof FieldMetadata) {
			FieldMetadata fieldMetadata = (FieldMetadata) treeNode.getValue();
			if (validateIsFieldDraggable(fieldMetadata))
				return "Drag it to an output attribute for assignment or concatenation.";
			else {
				// A field outside the current mapping's input gets an explanation naming its
				// parent metadata, for example 'orders', with two ways to make it draggable.
				StringBuilder strBuilder = new StringBuilder();
				strBuilder.append("This attribute can not be dragged since it does not belongs to the 'Current Element Mapping'.");
				strBuilder.append("\nOptions:");
				strBuilder.append("\n\u2022 Create a new one by dragging '").append(fieldMetadata.getParentMetadata().getName()).append("' node.");
				strBuilder.append("\n\u2022 Select one Element Mapping in the combo that maps from '").append(fieldMetadata.getParentMetadata().getName()).append("'");

				return strBuilder.toString();
			}

		}
		return null;
	}

	public boolean validateIsFieldDraggable(FieldMetadata fieldMetadata) {
		// The null check comes first so that getMetadata, which needs a current mapping, only runs
		// when a mapping exists.
		return (validateCurrentAssociationIsNotNull() && fieldMetadata.getParentMetadata().equals(getMetadata()));
	}

	public boolean validateIsMetadataDraggable(TreeNode treeNode) {
		// Example: if the current mapping maps from 'orders', the 'orders' node is not draggable
		// but a 'customers' node is; with no current mapping, every metadata node is draggable.
		return (!validateCurrentAssociationIsNotNull() || !getCurrentMaping().getInput().equals(treeNode.getValue()));
	}

	public boolean validateCurrentAssociationIsNotNull() {
		return (getCurrentMaping() != null);
	}

	@Override
	protected IMetadataAccessor<IMappingFormatProperties> getMetadataAccessor() {
		// Returns null when no flow is set.
		return getFlow() != null ? getFlow().getInputMetadata() : null;
	}

	@Override
	protected PreviewResultAnalyzer createResultAnalyzer() {
		return new PreviewResultAnalyzer(bus, MetadataType.Input);
	}
}
