/*
 * Presents the fixed-width metadata editor, whose rows are a flat list of elements kept by the
 * base presenter. It adds a width column with a digits-only text editor and supplies add, remove
 * and move actions that change that list and then reload or refresh the tree. The move actions
 * receive the same list object, so their reordering is seen by the presenter.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.IActionHandler;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;

import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class TreeMetadataFixedWidthEditorPresenter<T extends FixedWidthTreeMetadataEditor> extends TreeMetadataEditorPresenter<T> {

	/**
	 * Matches digit runs of any length, including the empty string.
	 */
	private static final Pattern FULL_PATTERN = Pattern.compile("[0-9]*");
	
	public TreeMetadataFixedWidthEditorPresenter() {
		super(MappingFormat.FIXED_WIDTH);
	}

	@Override
	public void handle(T editor) {

		// The width column gets its label and editing support before the base presenter handles
		// the rest of the editor.
		editor.getWidthColumn().setLabelProvider(new TypeElementWidthLabelProvider());
		editor.getWidthColumn().setEditingSupport(new TypeElementWidthEditingSupport(editor.getTreeViewer()));
		super.handle(editor);

	}

	@Override
	protected IActionHandler createRemoveAction(final TreeViewer treeViewer) {
		return new IActionHandler() {

			@Override
			public void onActionPerform() {
				ISelection selection = treeViewer.getSelection();
				if (selection.isEmpty()) {
					return;
				}
				StructuredSelection treeSelection = (StructuredSelection) selection;
				Object[] array = treeSelection.toArray();
				// Each selected element is removed from the list and the tree is reloaded after
				// each removal.
				for (int i = 0; i < array.length; i++) {
					TreeMetadataElement o = (TreeMetadataElement) array[i];
					getElements().remove(o);
					reload(treeViewer);
				}
			}
		};

	}

	@Override
	protected IActionHandler createMoveUpAction(final TreeViewer treeViewer) {
		return new TreeMetadataSingleMoveUpAction(treeViewer, this.getElements());
	}

	@Override
	protected IActionHandler createMoveDownAction(final TreeViewer treeViewer) {
		return new TreeMetadataSingleMoveDownAction(treeViewer, this.getElements());
	}

	@Override
	protected IActionHandler createAddAction(final TreeViewer treeViewer) {
		return new IActionHandler() {

			@Override
			public void onActionPerform() {
				// The name is built from the current count, so with three elements the new one is
				// field_3; it is appended at the end as a String field.
				String name = "field_" + getElements().size();
				TreeMetadataElement childElement = new TreeMetadataElement(SimpleMetadataFieldType.String, new QName(name));
				getElements().add(childElement);
				reload(treeViewer);
			}
		};
	}

	public static class TypeElementWidthLabelProvider extends ColumnLabelProvider {

		@Override
		public String getText(Object element) {
			TreeMetadataElement e = (TreeMetadataElement) element;
			return String.valueOf(e.getWidth());
		}
	}

	public class TypeElementWidthEditingSupport extends EditingSupport {

		public TypeElementWidthEditingSupport(ColumnViewer viewer) {
			super(viewer);
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			TextCellEditor editor = new TextCellEditor ((Composite) getViewer().getControl(), SWT.BORDER);
			Text text = (Text) editor.getControl();
			// only digits may be typed into the width cell
			text.addVerifyListener(new VerifyListener() {
				
				@Override
				public void verifyText(VerifyEvent e) {
					// Each verify event carries only the inserted or replacing text; empty text
					// comes from deletions and is allowed, while a paste such as "12a" is rejected
					// as a whole.
					e.doit = e.text.isEmpty() ? true : FULL_PATTERN.matcher(e.text).matches();
				}
			});
			return editor;
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}

		@Override
		protected Object getValue(Object element) {
			TreeMetadataElement e = (TreeMetadataElement) element;
			return String.valueOf(e.getWidth());
		}

		@Override
		protected void setValue(Object element, Object value) {
			TreeMetadataElement e = (TreeMetadataElement) element;
			String widthString = value.toString();
			// An emptied cell stores a width of 0 rather than being parsed.
			if (widthString.isEmpty()) {
				e.setWidth(0L);				
			} else {
				e.setWidth(Long.parseLong(widthString));
			}

			// Updates just this row so the label provider shows the new width.
			getViewer().update(e, null);
		}
	}

}
