/*
 * Collects a name, an optional XPath condition and, when creating rather than editing, a source
 * and a target metadata element for a structure mapping. Callers fill it through the setters
 * before opening. Outside edit mode setDataMapperFlow is required, because createDialogArea builds
 * both trees from the flow's input and output graph metadata. Name, condition and caption only
 * prefill the fields or the shell title. okPressed checks the fields and copies them back into the
 * same properties, closing the dialog only when every check passes; callers then read getName,
 * getXpathExpression, getSourceNode and getTargetNode.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.InputMetadataLabelProvider;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataLabelProvider;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataTreeNode;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataTreeNodeBuilder;
import com.garletia.mule.datamapper.ui.editor.metadata.OutputMetadataLabelProvider;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataFilter;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.widget.ResourceFilteredTree;
import com.garletia.mule.datamapper.ui.widget.ResourceTreeViewer;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeNodeContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PatternFilter;
import org.mule.tooling.utils.eventbus.EventBus;

public class AssociationEditorDialog extends TitleAreaDialog {
	private Text nameField;
	private ResourceTreeViewer source;
	private ResourceTreeViewer target;
	private Text filterField;
	/**
	 * name and xpathExpression start as empty strings, but okPressed can set xpathExpression to
	 * null for a blank condition, so createDialogArea null-checks both before prefilling.
	 */
	private String name = "";
	/**
	 * sourceNode and targetNode stay null until OK succeeds outside edit mode.
	 */
	private GraphMetadata sourceNode = null;
	private GraphMetadata targetNode = null;
	private String xpathExpression = "";
	private IDataMapperFlow dataMapperFlow = null;
	private IMetadataAssociation mapping;
	private EventBus bus;
	private IMappingFormat format;
	private String caption;
	/**
	 * When true only name and condition are edited: no trees are built, the initial size is
	 * shorter, and okPressed skips the selection checks, leaving source, target, sourceNode and
	 * targetNode untouched.
	 */
	private boolean editMode;

	public AssociationEditorDialog(Shell parentShell, boolean editMode, IMappingFormat format, EventBus bus) {
		super(parentShell);
		this.format = format;
		this.bus = bus;
		setHelpAvailable(false);
		this.editMode = editMode;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent = (Composite) super.createDialogArea(parent);
		setTitle("Structure mapping editor");
		
		Composite textPanel = new Composite(parent, SWT.NONE);
		// Two columns, label then field, giving one row for Name and, when supported, one for
		// Condition.
		GridLayoutFactory.swtDefaults().equalWidth(false).numColumns(2).applyTo(textPanel);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).applyTo(textPanel);
		
		Label label = new Label(textPanel, SWT.NONE);
		label.setText("Name");
		GridDataFactory labelDataFactory = GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER);
		labelDataFactory.applyTo(label);
		// Both factories are reused for the Condition row so its label and field line up with the
		// Name row.
		GridDataFactory textDataFactory = GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false);
		
		nameField = new Text(textPanel, SWT.BORDER);
		textDataFactory.applyTo(nameField);
		nameField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				setMessage("Type the name of the mapping.", IMessageProvider.INFORMATION);
			}
		});
		// Prefills from the name property, so setName must be called before the dialog opens.
		nameField.setText(getName() == null ? "" : getName());

		// The Condition row appears only when the format supports element mapping conditions;
		// otherwise filterField stays null and okPressed leaves xpathExpression unchanged.
		boolean supportFiltering = format.getFactory().createMappingFormatSupports().supportElementMappingCondition();
		if (supportFiltering) {
			label = new Label(textPanel, SWT.NONE);
			label.setText("Condition");
			label.setToolTipText(
					"The condition will filter the Source selected.\nThe evaluation context of the condition is the Source node:\nE.g. to map just first three nodes, type position() < 4"); //$NON-NLS-1$
			labelDataFactory.applyTo(label);
			filterField = new Text(textPanel, SWT.BORDER);
			textDataFactory.applyTo(filterField);
			filterField.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					setMessage("Enter xpath condition to be met by structure being mapped.", IMessageProvider.INFORMATION);
				}
			});
			// The field gets the label's tooltip, so hovering either one shows the same help.
			filterField.setToolTipText(label.getToolTipText());
			filterField.setText(getXpathExpression() == null ? "" : getXpathExpression());
		}
		if (!editMode) {

			Composite treesContainer = new Composite(parent, SWT.NONE);
			// Two equal-width columns: Source on the left, Target on the right.
			treesContainer.setLayout(new GridLayout(2, true));
			GridData layoutData = new GridData(GridData.FILL_BOTH);
			layoutData.horizontalSpan = 2;
			treesContainer.setLayoutData(layoutData);
	
			MetadataTreeNodeBuilder treeBuilder = new MetadataTreeNodeBuilder();
	
			Group inputGroup = new Group(treesContainer, SWT.NONE);
			inputGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
			inputGroup.setLayout(new GridLayout());
			inputGroup.setText("Source");
			setSource(createTreeViewer(inputGroup, false));
			getSource().getTree().addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent e) {
					setMessage("Select the source structure element.", IMessageProvider.INFORMATION);
				};
			});
			// Dereferences the flow, so setDataMapperFlow must precede open in create mode; a
			// NullProgressMonitor is used because no progress is shown.
			getSource().setInput(
					treeBuilder.createTreeMetadata(getDataMapperFlow().getInputMetadata().getGraphMetadata(), new NullProgressMonitor()));
			// Expanded up front so every element can be picked without opening nodes.
			getSource().expandAll();
	
			Group outputGroup = new Group(treesContainer, SWT.NONE);
			outputGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
			outputGroup.setLayout(new GridLayout());
			outputGroup.setText("Target");
			setTarget(createTreeViewer(outputGroup, true));
			getTarget().getTree().addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent e) {
					setMessage("Select the target structure element.");
				};
			});
			getTarget().setInput(
					treeBuilder.createTreeMetadata(getDataMapperFlow().getOutputMetadata().getGraphMetadata(), new NullProgressMonitor()));
			getTarget().expandAll();
		}
		return parent;
	}

	/**
	 * Builds a filtered tree with a text pattern filter and returns its viewer. The target flag
	 * picks the output or the input label provider, both bound to the bus and the current flow,
	 * while the metadata filter receives the opposite flag. Several items may be selected, but
	 * okPressed reads only the first.
	 */
	private ResourceTreeViewer createTreeViewer(Composite parent, boolean target) {
		PatternFilter patternFilter = new PatternFilter();
		ResourceFilteredTree filter = new ResourceFilteredTree(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL, patternFilter, true);
		ResourceTreeViewer viewer = (ResourceTreeViewer) filter.getViewer();
		viewer.setContentProvider(new TreeNodeContentProvider());
		MetadataLabelProvider labelProvider;
		if (target) {
			labelProvider = new OutputMetadataLabelProvider(bus);
		} else {
			labelProvider = new InputMetadataLabelProvider(bus);
		}
		labelProvider.setFlow(getDataMapperFlow());

		TreeMetadataFilter onlyNodeFilter = new TreeMetadataFilter(!target);
		onlyNodeFilter.setEnabled(true);
		viewer.addFilter(onlyNodeFilter);
		viewer.setLabelProvider(labelProvider);
		// With hash lookup JFace maps elements to tree items through a hash table, so element
		// equals and hashCode must stay stable while shown.
		viewer.setUseHashlookup(true);
		return viewer;
	}

	@Override
	protected Point getInitialSize() {
		// Edit mode has no trees, so 700x230 is enough for the text rows; create mode uses
		// 700x550.
		return editMode? new Point(700, 230): new Point(700, 550);
	}

	@Override
	protected void okPressed() {
		// A name such as "   " counts as blank; the warning shows, focus returns to the field, and
		// the dialog stays open because super.okPressed is not reached.
		if (nameField.getText().trim().isEmpty()) {
			setMessage("Type name of the mapping.", IMessageProvider.WARNING);
			nameField.setFocus();
		} else {
			// Stored as typed; trimming is used only for the blank check.
			setName(nameField.getText());
			if (filterField != null) {
				// A blank condition is stored as null rather than as an empty string.
				setXpathExpression(filterField.getText().trim().isEmpty() ? null : filterField.getText());
			}

			if (!editMode) {
				IStructuredSelection srcSelection = (IStructuredSelection) getSource().getSelection();
				IStructuredSelection dstSelection = (IStructuredSelection) getTarget().getSelection();
				// Either empty selection keeps the dialog open; when both are empty the second
				// setMessage replaces the first, so the target warning is what shows.
				if (srcSelection.isEmpty() || dstSelection.isEmpty()) {
					if (srcSelection.isEmpty()) {
						setMessage("Select source element of the mapping.", IMessageProvider.WARNING);
					}
					if (dstSelection.isEmpty()) {
						setMessage("Select target element of the mapping.", IMessageProvider.WARNING);
					}
				} else {
					// The tree holds MetadataTreeNode wrappers; getValue yields the underlying
					// element of the first selected node.
					Object sourceElement = ((MetadataTreeNode) srcSelection.getFirstElement()).getValue();
					Object targetElement = ((MetadataTreeNode) dstSelection.getFirstElement()).getValue();
					// Only GraphMetadata values are accepted; anything else shows a warning and
					// returns, leaving the dialog open.
					if (!(sourceElement instanceof GraphMetadata) || !(targetElement instanceof GraphMetadata)) {
						setMessage("Select elements cannot be mapped.", IMessageProvider.WARNING);
						return;
					}
					GraphMetadata source = (GraphMetadata) sourceElement;
					GraphMetadata target = (GraphMetadata) targetElement;
					// Stored before super.okPressed closes the dialog, so callers can read them
					// afterwards.
					setSourceNode(source);
					setTargetNode(target);
					super.okPressed();
				}
			} else {
				super.okPressed();
			}
		}
	};

	@Override
	protected void configureShell(Shell newShell) {
		// The caption is read when the shell is configured, so setCaption must come before open;
		// null gives "Mapping Editor".
		newShell.setText(caption == null ? "Mapping Editor" : caption);
		super.configureShell(newShell);
	}

	protected boolean isResizable() {
		return true;
	}

	public void setXpathExpression(String xpathExpression) {
		this.xpathExpression = xpathExpression;
	}

	public String getXpathExpression() {
		return xpathExpression;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setSourceNode(GraphMetadata sourceNode) {
		this.sourceNode = sourceNode;
	}

	public GraphMetadata getSourceNode() {
		return sourceNode;
	}

	public void setTargetNode(GraphMetadata targetNode) {
		this.targetNode = targetNode;
	}

	public GraphMetadata getTargetNode() {
		return targetNode;
	}

	public void setSource(ResourceTreeViewer source) {
		this.source = source;
	}

	public ResourceTreeViewer getSource() {
		return source;
	}

	public void setTarget(ResourceTreeViewer target) {
		this.target = target;
	}

	public ResourceTreeViewer getTarget() {
		return target;
	}

	public void setDataMapperFlow(IDataMapperFlow dataMapperFlow) {
		this.dataMapperFlow = dataMapperFlow;
	}

	public IDataMapperFlow getDataMapperFlow() {
		return dataMapperFlow;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setMapping(IMetadataAssociation mapping) {
		this.mapping = mapping;
	}

	public IMetadataAssociation getMapping() {
		return mapping;
	}

	public void setBus(EventBus bus) {
		this.bus = bus;
	}

	public EventBus getBus() {
		return bus;
	}

}
