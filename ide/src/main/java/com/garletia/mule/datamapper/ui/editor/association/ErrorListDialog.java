/*
 * Presents the data mapper's recorded problems in a resizable titled dialog split into a table of
 * entries and a read-only detail text. The content provider flattens the error-code map into one
 * list of descriptions, and the label provider shows each entry's type image and title. Selecting
 * a row fills the detail text with its description plus the stack trace of any attached exception
 * and shows the description's first line in the title area. Double-clicking a row opens the
 * exception view from WidgetUtils instead.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import com.garletia.mule.datamapper.ui.editor.association.ErrorDescription.ErrorCode;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * Shows a list of the errors of a DataMapper flow.
 */
public class ErrorListDialog extends TitleAreaDialog {

	private TableViewer errorList;
	/**
	 * The caller's map itself is stored, not a copy; its contents are read when setInput runs in
	 * createDialogArea.
	 */
	private Map<ErrorCode, List<ErrorDescription>> errors;
	private Text errorDetails;

	public ErrorListDialog(Shell parentShell, Map<ErrorCode, List<ErrorDescription>> errors) {
		super(parentShell);
		// Adds the resize and maximize styles so the user can enlarge the panes to read long stack
		// traces.
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
		this.errors = errors;
	}

	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite errorDialogArea = (Composite) super.createDialogArea(parent);
		GridLayoutFactory.swtDefaults().equalWidth(true).applyTo(errorDialogArea);

		SashForm graphicalView = new SashForm(errorDialogArea, 516);
		GridLayoutFactory.swtDefaults().equalWidth(true).applyTo(graphicalView);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
				.hint(450, 150).applyTo(graphicalView);

		setTitle("List of DataMapper Errors");
		setMessage("\nTo see more details doubleclick errors.");
		
		errorList = createTableViewer(graphicalView);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
			.hint(450, 150).applyTo(errorList.getControl());
		
		// Setting the map as input makes the viewer call TableContentProvider.getElements to build
		// its rows.
		errorList.setInput(errors);
		
		errorDetails = new Text(graphicalView, SWT.BORDER | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI | SWT.WRAP);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
			.hint(800, 150).applyTo(errorDetails);

		// Must run after errorDetails exists, because the selection listener writes into that text
		// widget.
		addListeners();
		
		return parent;
	}

	
	protected void addListeners() {
		errorList.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				Object selectedElement = selection.getFirstElement();
				// An empty selection or any non-ErrorDescription element falls through to the else
				// branch, which blanks the details and restores the hint message.
				if(selectedElement != null && selectedElement instanceof ErrorDescription){
					ErrorDescription errorDescription = (ErrorDescription) selectedElement;
					// Entries without an exception show only their description.
					String exceptionMessage = errorDescription.getException() != null ? getExceptionMessage(errorDescription) : "";
					String errorDetail = errorDescription.getDescription() + exceptionMessage;
					errorDetails.setText(errorDetail);
					// Only the part before the platform line separator appears in the title area;
					// the full text stays in errorDetails.
					setMessage(errorDescription.getDescription().split(System.getProperty("line.separator"))[0]);
				} else {
					errorDetails.setText("");
					setMessage("To see more details doubleclick errors.");
				}
			}

			// For an exception with message "x" it returns "\n\nCause By:\n x\n\n" followed by the
			// printed stack trace and "\n\n"; a null message omits the "Cause By" part.
			protected String getExceptionMessage(ErrorDescription errorDescription) {
				Throwable exception = errorDescription.getException();
				boolean hasMessage = exception.getMessage() != null;
				StringWriter sw = null;
				PrintWriter pw = null;
						
				try {			
					sw = new StringWriter();
					pw = new PrintWriter(sw);
					exception.printStackTrace(pw);
					String trace = sw.toString();
					String exceptionMessage = hasMessage ? ("\n\nCause By:\n " + exception.getMessage()) : "";
					return exceptionMessage + "\n\n" + trace + "\n\n";
				} finally {
					// Closes both writers in the finally block whether or not the trace printing
					// completes.
					IOUtils.closeQuietly(sw);
					IOUtils.closeQuietly(pw);
				}
			}
		});
		
		errorList.addDoubleClickListener(new IDoubleClickListener (){

			@Override
			public void doubleClick(DoubleClickEvent event) {
			    StructuredSelection selection = (StructuredSelection) event.getSelection();
			    Object firstElement = selection.getFirstElement();
			    // Double-clicks on anything other than an ErrorDescription are ignored.
			    if (firstElement instanceof ErrorDescription) {
					ErrorDescription error = (ErrorDescription) firstElement;
					WidgetUtils.showException(error.getTitle(), error.getDescription(), error.getException());
				}
				
			}
			
		});
	}


	private TableViewer createTableViewer(Composite parent) {
		final TableViewer viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		
		
		TableLayout tableLayout = new TableLayout();
		viewer.getTable().setLayout(tableLayout);
		// With only one column, a weight of 100 gives that column the table's full width.
		tableLayout.addColumnData(new ColumnWeightData(100));	
		createTableViewerColumn(viewer, "name");
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		
		viewer.setContentProvider(new TableContentProvider());
		viewer.setLabelProvider(new TableLabelProvider());
		
		return viewer;
	}
	
	private TableColumn createTableViewerColumn(TableViewer viewer, String title) {
		TableColumn column = new TableColumn(viewer.getTable(), 516);
		column.setText(title);

		return column;
	}
	
	@Override
	public boolean isHelpAvailable() {
		return false;
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(450, 500);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	      createButton(parent, IDialogConstants.OK_ID,IDialogConstants.OK_LABEL, true);
	}
	
	private class TableContentProvider implements ITreeContentProvider {
		
		public TableContentProvider() {
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// Concatenates the lists of every key in the map's key iteration order, so rows from
			// the same code stay together.
			Map<ErrorCode, List<ErrorDescription>> errors = (Map<ErrorDescription.ErrorCode, List<ErrorDescription>>) inputElement;
			List<ErrorDescription> elements = new ArrayList<ErrorDescription>();
			for (ErrorCode errorCode : errors.keySet()) {
				elements.addAll(errors.get(errorCode));
			}
			return elements.toArray();
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			return null;
		}

		@Override
		public Object getParent(Object element) {
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			return false;
		}
		
	}
	
	private class TableLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			// The column index is not consulted because the table has a single column showing the
			// type image and title.
			return ((ErrorDescription)element).getType().getImage();
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			return ((ErrorDescription)element).getTitle();
		}

	}
	
}
