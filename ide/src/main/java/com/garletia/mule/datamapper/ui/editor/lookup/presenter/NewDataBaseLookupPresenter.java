/*
 * Backs a dialog that creates a database lookup table in a data-mapping flow. createNewDBLookup
 * seeds default values, handle wires the editor's widgets to handlers and fills them from the
 * presenter's fields, and onSave checks the widget contents, copies them back into those fields
 * and pushes an AddLookupCommand onto the command stack. The generate-metadata control runs
 * ExtractOperation under a progress dialog: it asks the selected connection's engine for the
 * record layout of the query with its where clause stripped, then copies the resulting fields into
 * the shared GraphMetadata the metadata editor shows. handle must run before onSave or
 * getSelectedConnection, because both read the stored editor.
 */
package com.garletia.mule.datamapper.ui.editor.lookup.presenter;

import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.ErrorMessage;
import com.garletia.mule.datamapper.ui.IActionHandler;
import com.garletia.mule.datamapper.ui.IDialogEditorPresenter;
import com.garletia.mule.datamapper.ui.editor.connection.DBConnectionWizard;
import com.garletia.mule.datamapper.ui.editor.lookup.DataBaseLookupEditor;
import com.garletia.mule.datamapper.ui.editor.lookup.commands.AddLookupCommand;
import com.garletia.mule.datamapper.ui.graph.IDataBaseLookupTable;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.MetadataFactory;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.widget.CIdentifierVerifyListener;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Display;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;
import org.mule.tooling.utils.eventbus.EventBus;

public class NewDataBaseLookupPresenter implements IDialogEditorPresenter<DataBaseLookupEditor> {


	/**
	 * Seeded with "Lookup" by the factory; handle calls isEmpty on it, so it must be non-null
	 * before handle runs.
	 */
	private String name;
	private String sqlQuery;
	/**
	 * Set only through setConnection, which onSave calls; when non-null, handle preselects it in
	 * the combo.
	 */
	private Connection connection;
	/**
	 * The same object is handed to the metadata editor, filled by metadata generation and checked
	 * for fields by onSave.
	 */
	private GraphMetadata metadata;
	private IDataMapperFlow graph;
	private CommandStack stack;
	private DataBaseLookupEditor editor;
	private final  EventBus bus;
	
	/**
	 * Leaves name, query and metadata null, so callers use createNewDBLookup or the setters before
	 * handle.
	 */
	protected NewDataBaseLookupPresenter(IDataMapperFlow graph,  CommandStack stack,EventBus bus) {
		this.graph = graph;
		this.bus = bus;
		setStack(stack);
	}
	/**
	 * The seeded query is a template whose placeholders the user replaces; its where clause is
	 * stripped again before metadata generation.
	 */
	public static NewDataBaseLookupPresenter createNewDBLookup(IDataMapperFlow graph,  CommandStack stack,EventBus bus) {
		NewDataBaseLookupPresenter dataBaseLookupController = new NewDataBaseLookupPresenter(graph, stack,bus);
		dataBaseLookupController.setMetadata(new MetadataFactory().createLookupTableMetadata());
		dataBaseLookupController.setName("Lookup");
		dataBaseLookupController.setSqlQuery("select * from <table_name> where <field> = ?");
		return dataBaseLookupController;
	}

	
	@Override
	public void handle(DataBaseLookupEditor dbEditor) {

		// Kept so the later callbacks, onSave and getSelectedConnection can read the widgets.
		this.editor = dbEditor;

		// Setup editor behavior
		editor.getNameField().addVerifyListener(new CIdentifierVerifyListener());

		editor.setAddConectorHandler(new IActionHandler() {
			public void onActionPerform() {
				DBConnectionWizard wizard = new DBConnectionWizard(graph);

				// WizardDialog opens modally, so the wizard's connection is read only after the
				// dialog closes; a null result adds nothing.
				WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell(), wizard);
				dialog.create();
				dialog.open();

				DBConnection dbConnection = wizard.getDbConnection();
				if (dbConnection != null) {
					graph.addConnection(dbConnection);
					List<Connection> connections = graph.getConnections();
					ComboViewer connectionsCombo = editor.getConnectionsCombo();
					if (!connections.isEmpty()) {
						// The input is reset to the graph's full list so the new connection is in
						// the combo before it is selected.
						connectionsCombo.setInput(connections);
						connectionsCombo.setSelection(new StructuredSelection(dbConnection));
					}
				}
			}
		});

		// With no selection nothing happens; otherwise the connection is dropped from both the
		// graph and the combo.
		editor.setDeleteConectorHandler(new IActionHandler() {
			public void onActionPerform() {
				ComboViewer connectionsCombo = editor.getConnectionsCombo();
				ISelection selection = connectionsCombo.getSelection();
				if (!selection.isEmpty()) {
					DBConnection connection = (DBConnection) ((StructuredSelection) selection).getFirstElement();
					graph.removeConnection(connection);
					editor.getConnectionsCombo().remove(connection);
				}
			}
		});

		editor.setEditConectorHandler(new IActionHandler() {
			public void onActionPerform() {
				ComboViewer connectionsCombo = editor.getConnectionsCombo();
				ISelection selection = connectionsCombo.getSelection();
				if (!selection.isEmpty()) {
					DBConnection connection = (DBConnection) ((StructuredSelection) selection).getFirstElement();
					DBConnectionWizard wizard = new DBConnectionWizard(graph);
					wizard.setDbConnection(connection);
					WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell(), wizard);
					dialog.create();
					dialog.open();
					// Refresh makes the combo re-read the labels after the wizard has closed.
					editor.getConnectionsCombo().refresh();
				}
			}
		});

		editor.getGenerateMetadata().addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {
				try {
					// Needs a selected connection and non-empty SQL text; if either is missing the
					// click does nothing.
					if (getSelectedConnection() != null) {
						if (!StringUtils.isEmpty(editor.getSqlField().getText())) {
							// The where-stripped query is sent, so placeholders such as ? in the
							// where clause do not reach the engine.
							ExtractOperation runnable = new ExtractOperation(getSQLQueryForMetadata(), getSelectedConnection());
							ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(Display.getCurrent().getActiveShell());
							progressMonitorDialog.setCancelable(true);
							// fork=false runs the operation on the UI thread; cancelable=true lets
							// the dialog offer cancel.
							progressMonitorDialog.run(false, true, runnable);

							// ExtractOperation stores an SQLException rather than throwing it, so
							// it is checked here; other failures arrive as the exceptions below
							// and are only printed.
							if (runnable.getException() != null) {
								WidgetUtils.showException(
										"Exception While Retrieving Metadata",
										"An error occured while trying to generate the metadata based on your sql script.\n"+
												"\u2022 Verify your script is valid\n" +
												"\u2022 Verify the connection properties are ok",
										runnable.getException()); 
							} else {
								// Fields from the extracted model are copied into the presenter's
								// own metadata, which the metadata editor already displays, so
								// only a refresh is needed.
								List<FieldMetadata> fields = TreeMetadataUtils.getFields(runnable.getMetadataModel());
								TreeMetadataUtils.setFields(getMetadata(), fields);
								editor.getMetadataEditor().getTableViewer().refresh();
							}
						}
					}
				} catch (InvocationTargetException e1) {
					e1.printStackTrace();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}			
			}

			@Override
			public void mouseDown(MouseEvent e) {
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
		});

		editor.getConnectionsCombo().setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				// Each entry is labelled by its name property.
				return ((DBConnection) element).getPropertyValue(DBConnection.NAME_PROPERTY).toString();
			}

		});
		editor.getConnectionsCombo().setContentProvider(new IStructuredContentProvider() {

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

			@Override
			public void dispose() {
			}

			@Override
			public Object[] getElements(Object inputElement) {
				// The input is always the List from graph.getConnections(), as set by handle and
				// the add handler.
				@SuppressWarnings("unchecked")
				List<DBConnection> connections = (List<DBConnection>) inputElement;
				return connections.toArray(new DBConnection[connections.size()]);
			}
		});

		// Initialize UI with data
		List<Connection> connections = graph.getConnections();
		ComboViewer connectionsCombo = dbEditor.getConnectionsCombo();


		if(!name.isEmpty()){
			dbEditor.getNameField().setText(name);
		}
		// With no connections the combo is left without input.
		if (!connections.isEmpty()) {
			connectionsCombo.setInput(connections);
		}
		if (getConnection() != null) {
			connectionsCombo.setSelection(new StructuredSelection(getConnection()));
		}
		if (getMetadata() != null) {
			dbEditor.getMetadataEditor().setMetadataModel(getMetadata());
		}
		if (getSqlQuery() != null) {
			dbEditor.getSqlField().setText(getSqlQuery());
		}
	}

	/**
	 * Returns the first selected element, or null when nothing is selected.
	 */
	public DBConnection getSelectedConnection(){
		ComboViewer connectionsCombo = editor.getConnectionsCombo();
		ISelection selection = connectionsCombo.getSelection();
		if (!selection.isEmpty()) {
			DBConnection connection = (DBConnection) ((StructuredSelection) selection).getFirstElement();
			return connection;
		}
		return null;
	}
	public void setConnection(Connection connection) {
		this.connection = connection;
	}
	public Connection getConnection() {
		return connection;
	}
	public void setMetadata(GraphMetadata metadata) {
		this.metadata = metadata;
	}
	public GraphMetadata getMetadata() {
		return metadata;
	}
	public void setSqlQuery(String sqlQuery) {
		this.sqlQuery = sqlQuery;
	}
	public String getSqlQuery() {
		return sqlQuery;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	@Override
	public List<ErrorMessage> onSave() {
		// Checks run in order (name, SQL, fields, connection), and only the first failure is
		// returned, as a one-element list.
		String name = editor.getNameField().getText();
		if (name.isEmpty()) {
			return Arrays.asList(new ErrorMessage("Name property can not be empty."));
		}
		
		String sql = editor.getSqlField().getText();
		if (sql.isEmpty()) {
			return Arrays.asList(new ErrorMessage("Sql property can not be empty."));
		}
		
		// getMetadata must be non-null here, as the factory ensures.
		if (TreeMetadataUtils.getFields(getMetadata()).isEmpty()){
			return Arrays.asList(new ErrorMessage("At least one attribute needs to be defined."));
		}
		
		// A ComboViewer selection is a StructuredSelection; getFirstElement yields null when it is
		// empty.
		StructuredSelection selection= (StructuredSelection) editor.getConnectionsCombo().getSelection();

		Connection connection = (Connection) selection.getFirstElement();
		if (connection == null) {
			return Arrays.asList(new ErrorMessage("Connection property can not be empty."));
		}

		// all fields are ok, values are populated
		setName(name);
		setSqlQuery(sql);
		setConnection(connection);
		doSave();
		// An empty list tells the caller the save succeeded.
		return Collections.emptyList();
	}
	/**
	 * The command runs through the command stack, so adding the lookup is recorded there as an
	 * undoable step.
	 */
	protected void doSave(){
		IDataBaseLookupTable lookup = createLookup();
		getStack().execute(new AddLookupCommand(graph, lookup, bus));
	}
	/**
	 * Reads the presenter's fields, so it reflects the dialog only after onSave has copied the
	 * values back.
	 */
	public IDataBaseLookupTable createLookup(){
		return graph.getLookupTableFactory().createDBLookup(getName(), getMetadata(), getConnection(), getSqlQuery());
	}
	public void setStack(CommandStack stack) {
		this.stack = stack;
	}
	public CommandStack getStack() {
		return stack;
	}
	@Override
	public boolean onCancel() {
		// Cancel is always allowed; connections added or deleted through the handlers were already
		// applied to the graph and are not reverted here.
		return true;
	}

	public EventBus getBus() {
		return bus;
	}
	// Removes the where clause if present
	// Makes an assumption that there is only one where sql clause
	public String getSQLQueryForMetadata() {
		StringBuilder query = new StringBuilder(editor.getSqlField().getText());
		String lowerCaseQuery = query.toString().toLowerCase();
		// Uses the first occurrence of the substring in the lower-cased copy.
		int whereIndex = lowerCaseQuery.indexOf("where");
		Matcher groupMatcher = GROUP_BY_PATTERN.matcher(lowerCaseQuery);
		// Group by and order by are searched only from the where position, or from 0 when there is
		// none.
		int groupIndex = groupMatcher.find(Math.max(whereIndex, 0)) ? groupMatcher.start() : -1;
		Matcher orderMatcher = ORDER_BY_PATTERN.matcher(lowerCaseQuery);
		int orderIndex = orderMatcher.find(Math.max(whereIndex, 0)) ? orderMatcher.start() : -1;

		if (whereIndex > -1){
			if (groupIndex > -1 || orderIndex > -1){

				// Group by wins over order by because it comes first; e.g. "select a from t where
				// a = ? order by a" becomes "select a from t order by a".
				query.delete(whereIndex, groupIndex > -1 ? groupIndex : orderIndex);
			} else {
				// With no trailing clause everything from where on is cut, e.g. "select * from t
				// where x = ?" becomes "select * from t ".
				query.setLength(whereIndex);
			}


		}

		return query.toString();
	}

	/**
	 * No CASE_INSENSITIVE flag is needed because these two patterns are only matched against the
	 * lower-cased query.
	 */
	static Pattern GROUP_BY_PATTERN = Pattern.compile("\\bgroup\\s+by\\b");
	static Pattern ORDER_BY_PATTERN = Pattern.compile("\\border\\s+by\\b");
	/**
	 * Captures the first non-space token after "from", ignoring case.
	 */
	static Pattern TABLE_NAME_PATTERN1 = Pattern.compile("from\\s+([^\\s]+)\\s*", Pattern.CASE_INSENSITIVE);
	static Pattern TABLE_NAME_PATTERN2 = Pattern.compile("(\\w+)");
	static String TABLE_UNKNOWN = "unknown";

	/**
	 * E.g. "select * from app.users u" gives "app.users", then the last dot part "users", then its
	 * first word run "users"; "from [dbo].[t]" gives "t"; with no from clause it returns
	 * "unknown".
	 */
	public static String guessTableName(String query) {
		Matcher m = TABLE_NAME_PATTERN1.matcher(query);

		if (m.find()) {
			String[] parts = m.group(1).split("\\.");
			if (parts != null && parts.length > 0) {
				Matcher m2 = TABLE_NAME_PATTERN2.matcher(parts[parts.length - 1]);
				if (m2.find()) {
					return m2.group(1);
				}
			}
		}
		return TABLE_UNKNOWN;
	}

	/**
	 * Runs the engine call for the generate-metadata handler and holds either the resulting model
	 * or the SQLException for it to inspect afterwards.
	 */
	private class ExtractOperation  implements IRunnableWithProgress {

		private String sqlQuery;
		private GraphMetadata metadataModel;
		private DBConnection connection;
		private SQLException exception;

		private ExtractOperation(String sqlQuery, DBConnection connection) {
			this.sqlQuery = sqlQuery;
			this.connection = connection;
		}

		public void run(IProgressMonitor progress) throws InvocationTargetException, InterruptedException {
			progress.beginTask("Generating metadata...", 100);
			progress.worked(10);

			Properties p = new Properties();
			// The engine connection receives the query under the "sqlQuery" key.
			p.put("sqlQuery", sqlQuery);

			try {
				DataRecordMetadata metadata = connection.getEngineConnection().createMetadata(p);	
				progress.worked(80);

				String guessTableName = guessTableName(sqlQuery);

				// The model is named after the table guessed from the query text.
				metadataModel = new GraphMetadata(guessTableName, metadata);

				progress.worked(90);

			} catch (SQLException e) {
				// Only SQLException is caught and stored; metadataModel stays null in that case,
				// which is why the caller checks the exception first.
				exception = e;
			}

			// Reached whether or not the extraction failed, so the progress dialog always
			// finishes.
			progress.done();
		}

		public GraphMetadata getMetadataModel() {
			return metadataModel;
		}
		public SQLException getException() {
			return exception;
		}

	}
}
