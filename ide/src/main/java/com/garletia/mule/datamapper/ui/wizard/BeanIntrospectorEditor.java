/*
 * Edits a tree of schema nodes in a one-column tree viewer, where each node's cell is a read-only
 * combo offering "unknown", a Java type chosen through the JDT type dialog, Collection or Map. The
 * root sits in a SchemaWrapper, so a replaced root is still reached through the same viewer input.
 * Every edit updates or replaces nodes in place and then goes through schemaChanged, which
 * refreshes the view, revalidates and notifies the modify listeners. The constructor validates at
 * once, so validity can be queried before createControl builds the UI. generateSchema needs no UI:
 * it loads classes from the classpath and context URL, expands the edited root and serializes the
 * result.
 */
package com.garletia.mule.datamapper.ui.wizard;

import com.tordarel.commons.utils.Pair;
import com.tordarel.commons.utils.StringUtils;
import com.welvatec.tordarel.component.tree.bean.schema.generator.PropertyResolutionStrategy;
import com.welvatec.tordarel.component.tree.bean.schema.model.SchemaCollection;
import com.welvatec.tordarel.component.tree.bean.schema.model.SchemaMap;
import com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject;
import com.welvatec.tordarel.component.tree.bean.schema.model.SchemaValidator;
import com.welvatec.tordarel.component.tree.bean.schema.model.TypedObject;
import com.welvatec.tordarel.component.tree.bean.schema.model.TypedObjectRef;
import com.welvatec.tordarel.component.tree.bean.schema.util.SchemaObjectWriter;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.ui.IJavaElementSearchConstants;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.aldetec.util.compile.ClassLoaderUtils;

public class BeanIntrospectorEditor {

	/**
	 * These labels serve both as the combo items and as the cell text from getCellText, and
	 * setValueInternal matches selections against them, so changing one changes both what is
	 * displayed and how a choice is read.
	 */
	private static final String COLLECTION = "Collection";
	private static final String MAP = "Map";
	private static final String UNKNOWN = "Click here to select an option...";
	private static final String SELECT = "Java object...";
	
	// Columns
	private static final String DATA_STRUCTURE_COLUMN = "Data structure";

	/**
	 * Notified by fireModifyEvent after every structural change, in the order they were added.
	 */
	private List<ModifyListener> modifyListeners = new ArrayList<ModifyListener>();
	private URL contextURL;	
	/**
	 * Holding the root in a wrapper lets setNewValue replace the root node without changing the
	 * viewer's input object.
	 */
	private SchemaWrapper schema = new SchemaWrapper();
	private SchemaValidator validator;
	private TreeViewer schemaViewer;
	private String classpath;
	private String serializedSchema;

	
	/**
	 * Constructor.
	 * @param input schema value to edit (if null, the new one will be created).
	 * @param classpath classpath used to load the introspected classes
	 * @param contextURL context URL for resolving the classpath
	 */
	public BeanIntrospectorEditor(SchemaObject input, String classpath, URL contextURL) {
		
		// A null input becomes a root reference to an empty TypedObject, which displays as the
		// UNKNOWN label.
		if (input == null) {
			schema.setRootElement(new TypedObjectRef(null, new TypedObject()));
		} else {
			schema.setRootElement(input);
		}
		
		this.classpath = classpath;
		this.contextURL = contextURL;
		
		// Validating here means isSchemaValid and getErrorMessage give answers even before any
		// edit or any UI exists.
		validator = new SchemaValidator();
		validator.validate(schema.getRootElement());
	}
	
	/**
	 * Creates custom control.
	 * @param parent Parent
	 */
	public void createControl(Composite parent) {
	
		Composite schemaComposite = new Composite(parent, SWT.NONE);
		schemaComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		schemaViewer = new TreeViewer(schemaComposite, 101122);		
		schemaViewer.setContentProvider(new BeanSchemaContentProvider());
		
		Tree tree = this.schemaViewer.getTree();
		tree.setHeaderVisible(true);
		
		TreeViewerColumn schemaColumn = new TreeViewerColumn(schemaViewer, SWT.LEFT);
		schemaColumn.setEditingSupport(new SchemaEditingSupport(schemaViewer));
		schemaColumn.setLabelProvider(new SchemaColumnLabelProvider());
		schemaColumn.getColumn().setText(DATA_STRUCTURE_COLUMN);		
				
		TreeColumnLayout columnLayout = new TreeColumnLayout();

		// Weight 50, a minimum of 150 pixels and resizable; as the only column it takes the full
		// width.
		columnLayout.setColumnData(schemaColumn.getColumn(), new ColumnWeightData(50, 150, true));
		
		schemaComposite.setLayout(columnLayout);
		
		// enable tooltips
		ColumnViewerToolTipSupport.enableFor(schemaViewer, ToolTip.NO_RECREATE);

		// load initial schema model
		schemaViewer.setInput(schema);
				
		// Expanding everything keeps nested key, value and item nodes visible without manual
		// expansion.
		schemaViewer.expandAll();
	}
	
	public SchemaObject getSchema() {
		return schema.getRootElement();
	}
	
	/**
	 * The order matters: listeners such as the dialog read isSchemaValid when notified, so
	 * validation has to finish before fireModifyEvent.
	 */
	private void schemaChanged() {
		schemaViewer.refresh();
		schemaViewer.expandAll();
		
		validator.validate(schema.getRootElement());
		
		fireModifyEvent();
	}
	
	/*
	 * Returns error message, if schema is invalid
	 */
	public String getErrorMessage() {
		if(isSchemaValid()) {
			return null;
		} else {
			// Returns the first value the validator's error map yields, so which error is shown
			// depends on that map's iteration order.
			return validator.getErrors().values().iterator().next();
		}
	}
	
	public boolean isSchemaValid() {
		return !validator.containsErrors();
	}

	public boolean isDirty() {
		return false;
	}

	private class SchemaEditingSupport extends EditingSupport {

		public SchemaEditingSupport(ColumnViewer viewer) {
			super(viewer);

		}

		/**
		 * Every node, the root included, can switch between the four choices.
		 */
		@Override
		protected boolean canEdit(Object arg0) {
			return true;
		}

		@Override
		protected CellEditor getCellEditor(final Object node) {

			// The combo applies a choice through its own selection listener the moment an item is
			// picked, instead of waiting for setValue, which does nothing.
			ComboBoxCellEditor editor = new ComboBoxCellEditor() {
				
				// read-only combo
				public int getStyle() {				
					return SWT.READ_ONLY;
				}

				@Override
				protected Control createControl(Composite parent) {
					final CCombo toReturn = (CCombo) super.createControl(parent);
					toReturn.addSelectionListener(new SelectionListener() {						
						@Override
						public void widgetSelected(SelectionEvent e) {
							setValueInternal(node, toReturn.getText());
						}
						
						@Override
						public void widgetDefaultSelected(SelectionEvent e) {
							widgetSelected(e);
						}
					});
					
					// Mouse activation opens the drop-down list straight away, so one click shows
					// the choices.
					setActivationStyle(ComboBoxCellEditor.DROP_DOWN_ON_MOUSE_ACTIVATION);
					
					return toReturn;
				};
				
				@Override
				protected Object doGetValue() {
					return getCombo().getText();
				}
				
				@Override
				protected void doSetValue(Object value) {
					if(value != null) {
						getCombo().setText((String)value);
					} else {
						getCombo().setText("");
					}
				}
				
				protected CCombo getCombo() {
					return (CCombo) getControl();
				}

				@Override
				public void activate(ColumnViewerEditorActivationEvent activationEvent) {
					super.activate(activationEvent);
				}

				@Override
				public void activate() {
					super.activate();
				}
			};
			editor.setItems(new String[] { UNKNOWN, SELECT, COLLECTION, MAP });
			editor.create((Composite) getViewer().getControl());
			return editor;
		}

		/**
		 * Left empty on purpose: the change has already been applied in setValueInternal when the
		 * item was selected, so committing the editor's value here would have nothing to do.
		 */
		@Override
		protected void setValue(Object node, Object value) {
			
		}
		
		/**
		 * Choosing Map or Collection replaces the node with a new container holding fresh untyped
		 * children, unless the node is already of that kind, in which case its children are kept.
		 * Any other choice turns the node into a TypedObjectRef with a new TypedObject and then
		 * sets or clears its type.
		 */
		private void setValueInternal(Object node, Object value) {
			SchemaObject schema = (SchemaObject) node;

			String typedValue = (String) value;

				if (MAP.equals(typedValue)) {
					if (!(schema instanceof SchemaMap)) {
						// The new map takes the old node's parent so that setNewValue can put it
						// in the same slot; its key and value start as untyped references whose
						// parent is the map.
						SchemaMap newValue = new SchemaMap(schema.getParent());

						newValue.setKey(new TypedObjectRef(newValue, new TypedObject()));
						newValue.setValue(new TypedObjectRef(newValue, new TypedObject()));

						setNewValue(schema, newValue);

						schemaChanged();
					}
				} else if (COLLECTION.equals(typedValue)) {
					if (!(schema instanceof SchemaCollection)) {

						SchemaCollection newValue = new SchemaCollection(schema.getParent());

						newValue.setItem(new TypedObjectRef(newValue, new TypedObject()));

						setNewValue(schema, newValue);

						schemaChanged();
					}
				} else {
					// ok, this is a standard type of scalar value
					String actualValue = typedValue;

					TypedObject  valueContainer;
					// An existing reference gets a brand-new TypedObject, so its previous type is
					// dropped, while a map or collection node is replaced by a reference.
					if (schema instanceof TypedObjectRef) {
						TypedObjectRef typedObjectRef = ((TypedObjectRef) schema);
						valueContainer = new TypedObject ();
						typedObjectRef.setTypedObject(valueContainer);
					} else {
						valueContainer = new TypedObject ();
						TypedObjectRef newNode = new TypedObjectRef(schema.getParent(), valueContainer);
						setNewValue(schema, newNode);
					}
					
					
					// Cancelling the type dialog, or confirming it with nothing selected, leaves
					// actualValue null and clears the type; picking java.util.Date, for example,
					// stores "java.util.Date".
					if (SELECT.equals(typedValue)) {
						actualValue = null;

						// open Java type dialog
						try {
							SelectionDialog dialog = JavaUI.createTypeDialog(schemaViewer.getControl().getShell(),
									PlatformUI.getWorkbench().getProgressService(), SearchEngine
											.createWorkspaceScope(),IJavaElementSearchConstants.CONSIDER_CLASSES | IJavaElementSearchConstants.CONSIDER_INTERFACES, false);
							
							int opened = dialog.open();
							
							if (opened == IDialogConstants.OK_ID) {
								Object[] types = dialog.getResult();
								if (types != null && types.length > 0) {
									IType type = (IType) types[0];
									actualValue = type.getFullyQualifiedName();
								}
							}

						} catch (JavaModelException e) {
							MessageDialog.openError(schemaViewer.getControl().getShell(), "Unexpected Error",
									"Failed to open type selection dialog.\n\n" + e);
						}
					} else if (UNKNOWN.equals(typedValue) || typedValue.isEmpty()) {
						actualValue = null;
					}

					// Any other text is stored unchanged as the type name.
					valueContainer.setType(actualValue);

					schemaChanged();
				}
		}

		@Override
		protected Object getValue(Object node) {

			String text = getCellText(node);

			return text;
		}
		
		/**
		 * A null parent means the node is the root. A collection parent has its item replaced. Any
		 * other parent is cast to SchemaMap, and a reference-identity match with the key decides
		 * between the key slot and the value slot.
		 */
		private void setNewValue(SchemaObject oldValue, SchemaObject newValue) {
			SchemaObject parent = oldValue.getParent();
			
			if(parent == null){
				schema.setRootElement(newValue);
			} else if(parent instanceof SchemaCollection) {
				SchemaCollection typedParent = (SchemaCollection) parent;
				typedParent.setItem(newValue);
			} else {
				SchemaMap typedParent = (SchemaMap) parent;
				
				if(typedParent.getKey() == oldValue) {
					typedParent.setKey(newValue);
				} else {
					typedParent.setValue(newValue);
				}
			}
		}
		
	}
	
	private class SchemaColumnLabelProvider extends ColumnLabelProvider {

		

		@Override
		public String getText(Object node) {
			return getCellText(node);
		}

		@Override
		public Color getBackground(Object node) {
			return super.getBackground(node);
		}

		/**
		 * The tooltip shows the validator's error recorded for this node.
		 */
		@Override
		public String getToolTipText(Object node) {
			if (node instanceof SchemaObject) {
				return validator.getError((SchemaObject) node);
			}
			return super.getToolTipText(node);
		}
	}
	
	/**
	 * Builds a class loader from contextURL and classpath, passes the edited root, that loader and
	 * the strategy to BeanParser.addReferencedTypes, and serializes the expanded result. It
	 * returns the string together with the expanded model and also keeps the string in
	 * serializedSchema. The monitor may be null, and any failure propagates to the caller.
	 */
	public Pair<String, SchemaObject> generateSchema(IProgressMonitor monitor, PropertyResolutionStrategy resolutionStrategy) throws Exception {
		if (monitor != null) monitor.subTask("Analyzing java object");
		
		ClassLoader classloader = ClassLoaderUtils.createURLClassLoader(contextURL, classpath);
		
		SchemaObject expandedSchema = BeanParser.addReferencedTypes(schema.getRootElement(), classloader, resolutionStrategy);
		
		serializedSchema = SchemaObjectWriter.writeAsString(expandedSchema);
		
		if (monitor != null) monitor.subTask("Creating tree structure model");

		return new Pair<String, SchemaObject>(serializedSchema, expandedSchema);
	}
	
	public void addModifyListener(ModifyListener listener) {
		modifyListeners.add(listener);
	}

	public void removeModifyListener(ModifyListener listener) {
		modifyListeners.remove(listener);
	}

	/**
	 * Listeners receive a null event, so they must not read it; the dialog's listener ignores it.
	 */
	private void fireModifyEvent() {
		for (ModifyListener listener : modifyListeners) {
			listener.modifyText(null);
		}
	}

	/**
	 * Maps and collections show their kind. A reference shows its type name, such as
	 * "com.acme.Order", or UNKNOWN when the TypedObject is missing or its type is empty. Any other
	 * node also shows UNKNOWN.
	 */
	private String getCellText(Object node) {
		if (node instanceof SchemaMap) {
			return MAP;
		} else if (node instanceof SchemaCollection) {
			return COLLECTION;
		} else if (node instanceof TypedObjectRef) {
			TypedObject  reference = ((TypedObjectRef) node).getTypedObject();
			
			if(reference != null && !StringUtils.isEmpty(reference.getType())) {
				return reference.getType();
			} else {
				return UNKNOWN;
			}
		} else {
			return UNKNOWN;
		}
	}	
	
	/**
	 * A mutable holder that allows setNewValue to swap out the root node.
	 */
	static class SchemaWrapper {
		private SchemaObject rootElement;

		public SchemaObject getRootElement() {
			return rootElement;
		}

		public void setRootElement(SchemaObject rootElement) {
			this.rootElement = rootElement;
		}
	}
}
