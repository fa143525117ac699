/*
 * Supplies the image, text, colours and styled rendering for nodes of a metadata tree viewer,
 * choosing each by the type of the node's value. update builds every cell from getImage, getText
 * (styled through getForeground, getBackground and getFont) and an optional gray italic suffix
 * from getPreviewData. Two pieces of state shape that output: the flow, stored by an event-bus
 * listener registered in the constructor, which decides whether a root node shows its format icon,
 * and the current mapping, stored by the selection callbacks, which drives graying in
 * getForeground. Subclasses supply the metadata, its accessor and the preview analyzer.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.editor.association.script.FunctionDefinition;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IInputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.ILookupTable;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataRule;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.IOutputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.graph.OutputArgument;
import com.garletia.mule.datamapper.ui.graph.format.MetadataFieldTypeFactory;
import com.garletia.mule.datamapper.ui.graph.impl.DataStructure;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;
import com.garletia.mule.datamapper.ui.graph.impl.MetadataXPathElement;
import com.garletia.mule.datamapper.ui.preview.PreviewResultAnalyzer;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;
import com.garletia.mule.datamapper.ui.utils.QNameUtils;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Display;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * 
 * Custom label provider for metadata tree. 
 *
 */
public abstract class MetadataLabelProvider extends StyledCellLabelProvider implements ILabelProvider, IColorProvider, IAssociationSelectionListener, IFontProvider {

	/**
	 * Association currently selected; while null, getForeground returns the default colour for
	 * every node.
	 */
	private IMetadataAssociation currentMapping;
	
	/**
	 * Stays null until an ON_OPEN_DATAMAPPER_FLOW event arrives; until then root GraphMetadata
	 * nodes get the generic element icon rather than their format icon.
	 */
	private IDataMapperFlow flow;
	private PreviewResultAnalyzer previewResultAnalyzer;
	/**
	 * Resolved when the class is first loaded, so loading must happen on a thread with a current
	 * Display; SWT's Display.getCurrent returns null on other threads. GRAY serves both for nodes
	 * outside the selected mapping and for preview suffixes.
	 */
	public static final Color GRAY = Display.getCurrent().getSystemColor(SWT.COLOR_GRAY);
	public static final Color BLUE = Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);
	
	protected EventBus bus;
	
	@SuppressWarnings("restriction")
	public MetadataLabelProvider(EventBus bus) {
		// createResultAnalyzer runs from this constructor before any subclass field initialisers,
		// so an implementation can rely on bus being set here but not on fields of its own.
		setBus(bus);
		previewResultAnalyzer = createResultAnalyzer();
		// Each opened flow replaces the one stored before.
		bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW, new IOpenDataMapperFlowListener() {
			
			/*(non-Javadoc)
			 * @see com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener#onOpenDataMapperFlow(com.garletia.mule.datamapper.ui.graph.IDataMapperFlow)
			 */
			@Override
			public void onOpenDataMapperFlow(IDataMapperFlow flow) {
				MetadataLabelProvider.this.setFlow(flow);
			}
		});
	}
	
	/*(non-Javadoc)
	 * @see com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener#onAssociationSelected(com.garletia.mule.datamapper.ui.graph.IMetadataAssociation)
	 */
	@Override
	public void onAssociationSelected(IMetadataAssociation mapping) {
		this.setCurrentMapping(mapping);
	}
	
	/*(non-Javadoc)
	 * @see com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener#onAssociationUnselected(com.garletia.mule.datamapper.ui.graph.IMetadataAssociation)
	 */
	@Override
	public void onAssociationUnselected(IMetadataAssociation mapping) {
		// Clears the selection whatever mapping is passed, so any unselect event turns graying
		// off.
		this.setCurrentMapping(null);
	}

	/*(non-Javadoc)
	 * @see org.eclipse.jface.viewers.IColorProvider#getForeground(java.lang.Object)
	 */
	@Override
	public Color getForeground(Object element) {
		// Elements must be TreeNode instances; anything else throws ClassCastException.
		TreeNode treeNode = (TreeNode) element;
		// While a mapping is selected, grays out nodes whose parent metadata is not this provider's metadata.
		if (getCurrentMaping() != null) {
			if (treeNode.getValue() instanceof FieldMetadata) {
				FieldMetadata fieldMetadata = (FieldMetadata) treeNode.getValue();
				// For example, with a mapping selected, a field whose parent metadata is a
				// different GraphMetadata from getMetadata() is drawn gray, while fields of this
				// side's metadata keep the default colour.
				if (!fieldMetadata.getParentMetadata().equals(getMetadata())) {
					return GRAY;
				} 
			} else if (treeNode.getValue() instanceof MetadataXPathElement) {
				MetadataXPathElement xpathNode = (MetadataXPathElement) treeNode.getValue();
				if (!xpathNode.getParentMetadata().equals(getMetadata())) {
					return GRAY;
				}
			}
		}
		// Returning null lets the viewer use its default foreground.
		return null;
	}

	/*(non-Javadoc)
	 * @see org.eclipse.jface.viewers.IColorProvider#getBackground(java.lang.Object)
	 */
	@Override
	public Color getBackground(Object element) {
		return null;
	}

	/**
	 * Called once from the constructor; its result is kept for every later getPreviewData call.
	 */
	protected abstract PreviewResultAnalyzer createResultAnalyzer();

	protected abstract GraphMetadata getMetadata();

	protected abstract IMetadataAccessor<IMappingFormatProperties> getMetadataAccessor();

	/*(non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelProvider#addListener(org.eclipse.jface.viewers.ILabelProviderListener)
	 */
	@Override
	public void addListener(ILabelProviderListener listener) {
	}

	/*(non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelProvider#removeListener(org.eclipse.jface.viewers.ILabelProviderListener)
	 */
	@Override
	public void removeListener(ILabelProviderListener listener) {
	}

	/*(non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelProvider#dispose()
	 */
	@Override
	public void dispose() {
	}

	/*(non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelProvider#isLabelProperty(java.lang.Object, java.lang.String)
	 */
	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	/*(non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
	 */
	@SuppressWarnings("restriction")
	@Override
	public Image getImage(Object element) {
		// GraphMetadata is tested first, so its root and non-root cases never reach the type
		// checks below.
		TreeNode treeNode = (TreeNode) element;
		if (treeNode.getValue() instanceof GraphMetadata) {
			GraphMetadata metadata = (GraphMetadata) treeNode.getValue();
			// Root nodes show the format icon only after a flow has been opened; otherwise they
			// fall back to the generic element icon.
			if (TreeMetadataUtils.isRootNode(metadata)) {
				if (getFlow() != null) {
					 return getRootFormatIcon(metadata);
				}
				return DataMapperImages.get().getImageByPath("icons/element-16x16.gif"); //$NON-NLS-1$
			} else {
				return DataMapperImages.get().getImageByPath("icons/elementlist-16x16.png"); //$NON-NLS-1$
			}
		}
		
		// FieldMetadata and MetadataType values share the plain attribute icon.
		if (treeNode.getValue() instanceof FieldMetadata || 
				treeNode.getValue() instanceof MetadataType) {
			return DataMapperImages.get().getImageByPath("icons/attribute-16x16.png");
		} else if (treeNode.getValue() instanceof MetadataXPathElement) {
			return DataMapperImages.get().getImageByPath("icons/element-16x16.gif");
		} else if (treeNode.getValue() instanceof InputArgument) {
			return DataMapperImages.get().getImageByPath("icons/argument-16x16.png");
		} else if (treeNode.getValue() instanceof IMetadataRule) {
			return DataMapperImages.get().getImageByPath("icons/xpath-16x16.png");
		} else if (treeNode.getValue() instanceof ILookupTable) {
			return DataMapperImages.get().getImageByPath("icons/lookup_table-16x16.png");
		}
		else if (treeNode.getValue() instanceof LookupTableFieldDecorator) {
			if (((LookupTableFieldDecorator) treeNode.getValue()).getIsKey()) {
				return DataMapperImages.get().getImageByPath("icons/attribute_key-16x16.png");
			} else {
				return DataMapperImages.get().getImageByPath("icons/attribute-16x16.png");
			}
		} else if (treeNode.getParent() != null && treeNode.getValue() instanceof FunctionDefinition) {
			return DataMapperImages.get().getImageByPath("icons/function_16x16.png");
		}
		
		// Null leaves the cell without an image.
		return null;
		
	}


	protected Image getRootFormatIcon(GraphMetadata metadata) {
		// Ignores its argument and takes the icon from the accessor's current format, which
		// subclasses may change by overriding.
		return getMetadataAccessor().getFormat().getIcon();
	}

	/*(non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
	 */
	@Override
	public String getText(Object element) {
		// Casts to MetadataTreeNode, stricter than getImage's TreeNode cast. Order matters: the
		// xpath test sits after the GraphMetadata, FieldMetadata and MetadataXPathElement tests,
		// so any other value whose node carries an xpath is labelled by its last path element
		// before the argument, rule or table checks are reached.
		MetadataTreeNode treeNode = (MetadataTreeNode) element;
		if (treeNode.getValue() instanceof GraphMetadata) {
			String result = buildLabelForGraphMetadata(treeNode);
			return result;
		} else if (treeNode.getValue() instanceof FieldMetadata) {
			FieldMetadata field = (FieldMetadata) treeNode.getValue();
			StringBuilder text = buildLabelForField(field);

			return text.toString();			
		} else if (treeNode.getValue() instanceof MetadataXPathElement) {
			MetadataXPathElement xpathNode = (MetadataXPathElement) treeNode.getValue();
			return xpathNode.getName();
		} else if (treeNode.getXpath() != null) {
			return treeNode.getXpath().getLastPathElementName();
		} else if (treeNode.getValue() instanceof InputArgument) {
			InputArgument inputArgumentElement = (InputArgument) treeNode.getValue();
			return inputArgumentElement.getName() + " : " + inputArgumentElement.getType(); //$NON-NLS-1$
		} else if (treeNode.getValue() instanceof OutputArgument) {
			OutputArgument argumentElement = (OutputArgument) treeNode.getValue();
			return argumentElement.getName() + " : " + argumentElement.getType(); //$NON-NLS-1$
		} else if (treeNode.getValue() instanceof IInputArgumentsAccessor) {
			return "Input arguments"; //$NON-NLS-1$
		} else if (treeNode.getValue() instanceof IOutputArgumentsAccessor) {
			return "Output arguments"; //$NON-NLS-1$
		} else if (treeNode.getValue() instanceof IMetadataAssociation) {
			return "Rules"; //$NON-NLS-1$
		}  
		else if (treeNode.getValue() instanceof IMetadataRule ) {
			IMetadataRule rule = (IMetadataRule) treeNode.getValue();
			return rule.getName() + " : " + rule.getType().getLabel(); //$NON-NLS-1$
		}
		else if (treeNode.getValue() instanceof ILookupTable) {
			ILookupTable lookupTable = (ILookupTable) treeNode.getValue();
			return lookupTable.getName() + " : " + lookupTable.getType().name();
		}
		else if (treeNode.getValue() instanceof LookupTableFieldDecorator){
			FieldMetadata field = ((LookupTableFieldDecorator) treeNode.getValue()).getField();
			return buildLabelForField(field).toString();
		}
		else if (treeNode.getValue() instanceof LookupTablesAccessor) {
			return "Lookup Tables"; //$NON-NLS-1$
		}
		else if (treeNode.getValue() instanceof MetadataType) {
			MetadataType type = (MetadataType) treeNode.getValue();
			return type.name();
		}
		else if (treeNode.getValue() instanceof FunctionDefinition) {
			FunctionDefinition function = (FunctionDefinition) treeNode.getValue();
			// Nested function nodes show the full signature; top-level ones show the description.
			if (treeNode.getParent() != null) {
				return function.getFullSignature();
			}
			return function.getDescription();
		}
		// Fallback for unrecognised values; a null value yields the text "null".
		return String.valueOf(treeNode.getValue());
	}
	
	protected String buildLabelForGraphMetadata(MetadataTreeNode treeNode) {
		GraphMetadata metadata = (GraphMetadata) treeNode.getValue();
		// The metadata name is the default label; the name property is expected to hold an
		// ExString.
		String result = ((ExString) metadata.getPropertyValue(GraphMetadata.NAME_PROPERTY)).getValue();

		if (treeNode.getXpath() != null) {
			boolean rootNode = TreeMetadataUtils.isRootNode(metadata);
			// With an xpath, a root node of any format other than JAVA shows only its unescaped
			// last path element, a root JAVA node keeps its metadata name, and a non-root node
			// shows both, for example last element "order" with name "Order" gives "order : Order"
			// when unescaping leaves the element unchanged.
			if (rootNode && getMetadataAccessor().getFormat() != MappingFormat.JAVA) {
				result = QNameUtils.unEscapeName(treeNode.getXpath().getLastPathElementName());
			} else if (!rootNode){
				result = QNameUtils.unEscapeName(treeNode.getXpath().getLastPathElementName()) + " : " + result; //$NON-NLS-1$
			}
		}
		return result;
	}
	
	protected String getPreviewData(Object element) {
		MetadataTreeNode treeNode = (MetadataTreeNode) element;
		if (treeNode.getValue() instanceof GraphMetadata) {
			GraphMetadata metadata = (GraphMetadata) treeNode.getValue();
			if (TreeMetadataUtils.isRootNode(metadata)) {
				IMappingFormat format = getMetadataAccessor().getFormat();
				String type = format.getLabel();
				// A root whose data structure is not OBJECT, in a format that supports root
				// collections, is shown as a collection, so a format labelled "X" becomes
				// "Collection<X>".
				if (TreeMetadataUtils.getDataStructure(metadata) != DataStructure.OBJECT
						&& format.getFactory().createMappingFormatSupports().supportRootCollections()) {
					type = new StringBuilder("Collection<").append(type).append(">").toString(); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return type;
			}
		} else if (treeNode.getValue() instanceof FieldMetadata) {
			FieldMetadata field = (FieldMetadata) treeNode.getValue();
			// Preview text appears only when the analyzer reports the field enabled; a null
			// preview value is shown as "null".
			if (previewResultAnalyzer.isEnabled(field)) {
				Object fieldPreviewValue = previewResultAnalyzer.getFieldPreviewValue(field);
				return String.valueOf(fieldPreviewValue);
			}
		} else if (treeNode.getValue() instanceof IMetadataRule) {
			IMetadataRule rule = (IMetadataRule) treeNode.getValue();
			// Rules are converted to a field so the same analyzer lookup serves them.
			FieldMetadata field = rule.asField();
			if (previewResultAnalyzer.isEnabled(field)) {
				Object fieldPreviewValue = previewResultAnalyzer.getFieldPreviewValue(field);
				return String.valueOf(fieldPreviewValue);
			}
		}
		// Null tells update to add no suffix; non-root GraphMetadata nodes and all other value
		// types end here.
		return null;
	}
	
	protected StringBuilder buildLabelForField(FieldMetadata field) {
		StringBuilder text = new StringBuilder();
		// The field label wins over its name; either way the result reads "name : type label",
		// with the type label taken from the field type factory.
		ExString label = field.getLabel();
		if (label != null) {
			text.append(label.getValue());
		} else {
			text.append(field.getName().getValue());
		}
		text.append(" : "); //$NON-NLS-1$
		IMetadataType createMetadataFieldType = MetadataFieldTypeFactory.createMetadataFieldType(field);
		text.append(createMetadataFieldType.getLabel());
		return text;
	}
	
	public void setBus( EventBus bus){
		this.bus = bus;
	}

	@Override
	public void update(ViewerCell cell) {
		Object element = cell.getElement();
		cell.setImage(getImage(element));
		// Label
		String text = getText(element);
		StyledString styledString = new StyledString();

		// Provider for label
		StyledString.Styler dataStyler = new StyledString.Styler() {
			@Override
			public void applyStyles(TextStyle textStyle) {
				textStyle.foreground = getForeground(element);
				textStyle.background = getBackground(element);
				textStyle.font = getFont(element);
			}
		};
		styledString.append(text, dataStyler);
		String previewData = getPreviewData(element);
		if (previewData != null) {
			StyledString.Styler previewStyler = new StyledString.Styler() {
				@Override
				public void applyStyles(TextStyle textStyle) {
					textStyle.foreground = GRAY;
					textStyle.font = JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);
				}
				
			};
			// The single space separates the preview from the label; only this appended range gets
			// the gray italic style.
			styledString.append(" " + previewData, previewStyler); //$NON-NLS-1$
		}
		// Style ranges and text must both be set before super.update, which paints the cell from
		// them.
		cell.setStyleRanges(styledString.getStyleRanges());

		cell.setText(styledString.getString());
		super.update(cell);
	}

	public void setFlow(IDataMapperFlow flow) {
		this.flow = flow;
	}

	public IDataMapperFlow getFlow() {
		return flow;
	}

	
	public void setCurrentMapping(IMetadataAssociation currentAssociation) {
		this.currentMapping = currentAssociation;
	}

	/**
	 * Read by getForeground to decide whether graying applies.
	 */
	public IMetadataAssociation getCurrentMaping() {
		return currentMapping;
	}
}
