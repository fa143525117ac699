/*
 * Builds the form for a lookup backed by a database query: a name, a connection combo with add,
 * delete and edit toolbar buttons, a SQL text area, a field metadata editor, and a button that
 * generates fields from the query. All controls go into one inner three-column grid. The outer
 * composite uses a fill layout, so that grid takes all its space. The toolbar actions only forward
 * to IActionHandler callbacks that callers set later, and a click does nothing while the matching
 * handler is null. Callers reach the controls through the getters to fill and read them.
 */
package com.garletia.mule.datamapper.ui.editor.lookup;

import com.garletia.mule.datamapper.ui.IActionHandler;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataEditor;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class DataBaseLookupEditor extends Composite {

	private Text nameField;
	private Text sqlField;
	/**
	 * Starts with no content or label provider; callers supply them through getConnectionsCombo.
	 */
	private ComboViewer connectionsCombo;
	
	private MetadataEditor metadataEditor;
	
	private Button generateMetadata;
	
	private IActionHandler deleteConectorHandler;
	private IActionHandler addConectorHandler;
	private IActionHandler editConectorHandler;

	public DataBaseLookupEditor(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		createControl(this);
	}

	/**
	 * Every row must fill the three grid columns. The name and SQL controls span two columns. The
	 * connection combo takes one, and its toolbar takes the third. The metadata editor and the
	 * generate button span all three. Changing a span shifts every later control into other cells.
	 */
	protected Control createControl(Composite parent){
		Composite editor = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.horizontalSpacing  = 9;
		editor.setLayout(layout);
		WidgetUtils widgetUtils  = new WidgetUtils();
		
		setNameField(widgetUtils.createComponentWithLabel(Text.class, editor, "Name"));
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		getNameField().setLayoutData(layoutData);
		
		Combo combo = widgetUtils.createComponentWithLabel(Combo.class, editor, "Connection", "Select the DB connection", SWT.NONE);
		combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		setConnectionsCombo(new ComboViewer(combo));
		createConnectionsControlMenu(editor);
		
		// The SQL area is multi-line and fills both directions, starting from a 40-pixel height
		// hint.
		setSqlField(widgetUtils.createComponentWithLabel(Text.class, editor, "Sql script", "Type the search sql query.I.E. select * from user where ssn = ?", SWT.MULTI | SWT.BORDER));
		GridData sqlLayoutData = new GridData(GridData.FILL_BOTH);
		sqlLayoutData.horizontalSpan = 2;
		sqlLayoutData.heightHint = 40;
		getSqlField().setLayoutData(sqlLayoutData);
		
		// The field editor spans the whole row with a 150-pixel height hint. setMetadataEditor can
		// replace this reference without removing the widget from the grid.
		metadataEditor    = new MetadataEditor(editor, SWT.NONE);
		GridData metadataEditorLayoutData = new GridData(GridData.FILL_BOTH);
		metadataEditorLayoutData.horizontalSpan = 3;
		metadataEditorLayoutData.heightHint = 150;
		metadataEditor.setLayoutData(metadataEditorLayoutData);
		
		setGenerateMetadata(new Button(editor, SWT.NONE)); 
		getGenerateMetadata().setText("Generate fields from query");
		GridData generateLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		generateLayoutData.horizontalSpan = 3;
		getGenerateMetadata().setLayoutData(generateLayoutData);
		return editor;
	}
	
	/**
	 * Each action looks up its handler through the getter when clicked, so a handler set after
	 * construction still takes effect. The buttons appear as add, delete, edit, whatever order the
	 * actions are built in. update(true) makes the manager create the tool items now.
	 */
	private ToolBar createConnectionsControlMenu(Composite parent){
		ToolBar fieldToolBar = new ToolBar(parent, SWT.NONE);
		ToolBarManager fieldTBManager = new ToolBarManager(fieldToolBar);
		Action delete = new Action() {
			@Override
			public void run() {
				if (getDeleteConectorHandler() != null) {
					getDeleteConectorHandler().onActionPerform();
				}
			}
		};
		delete.setText("Delete");
		delete.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
		
		Action add = new Action() {
			@Override
			public void run() {
				if (getAddConectorHandler() != null) {
					getAddConectorHandler().onActionPerform();
				}
			}
		};
		add.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_ADD));
		add.setText("Create new...");
		
		Action edit = new Action() {
			@Override
			public void run() {
				if (getEditConectorHandler() != null) {
					getEditConectorHandler().onActionPerform();
				}
			}
		};
		// This icon comes from DataMapperImages, while add and delete use workbench shared images.
		edit.setImageDescriptor(DataMapperImages.get().getImageDescriptor("/icons/edit.gif"));
		edit.setText("Edit...");
		
		fieldTBManager.add(add);
		fieldTBManager.add(delete);
		fieldTBManager.add(edit);

		fieldTBManager.update(true);
		return fieldToolBar;
	}
	
	public void setNameField(Text nameField) {
		this.nameField = nameField;
	}
	
	public Text getNameField() {
		return nameField;
	}
	
	public void setSqlField(Text sqlField) {
		this.sqlField = sqlField;
	}
	
	public Text getSqlField() {
		return sqlField;
	}
	
	public void setConnectionsCombo(ComboViewer connectionsCombo) {
		this.connectionsCombo = connectionsCombo;
	}
	
	public ComboViewer getConnectionsCombo() {
		return connectionsCombo;
	}
	
	public void setMetadataEditor(MetadataEditor metadataEditor) {
		this.metadataEditor = metadataEditor;
	}
	
	public MetadataEditor getMetadataEditor() {
		return metadataEditor;
	}
	
	public void setDeleteConectorHandler(IActionHandler deleteConectorHandler) {
		this.deleteConectorHandler = deleteConectorHandler;
	}
	
	public IActionHandler getDeleteConectorHandler() {
		return deleteConectorHandler;
	}
	
	public void setAddConectorHandler(IActionHandler addConectorHandler) {
		this.addConectorHandler = addConectorHandler;
	}
	
	public IActionHandler getAddConectorHandler() {
		return addConectorHandler;
	}
	
	public void setEditConectorHandler(IActionHandler editConectorHandler) {
		this.editConectorHandler = editConectorHandler;
	}
	
	public IActionHandler getEditConectorHandler() {
		return editConectorHandler;
	}
	
	public void setGenerateMetadata(Button generateMetadata) {
		this.generateMetadata = generateMetadata;
	}
	
	public Button getGenerateMetadata() {
		return generateMetadata;
	}
}
