/*
 * Presents the XML metadata editor, keeping a set of namespace definitions that the namespace
 * column offers for each element. The set starts with a default definition plus the namespace and
 * prefix of each level of the parent path, and grows when the user confirms the new-namespace
 * dialog. The editing support holds the same set object, so namespaces added later appear the next
 * time a cell is edited. Choosing a namespace replaces the element's qualified name with one built
 * from that namespace and prefix.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.IActionHandler;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.widget.EditorDialogPanel;

import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.util.string.StringUtils;

public class TreeXMLMetadataEditorPresenter extends TreeMetadataEditorPresenter<TreeXMLMetadataEditor> {


	private XPath parentXPath;
	private Set<NameSpaceDefinition> namespaces;

	public TreeXMLMetadataEditorPresenter(XPath parentXPath) {
		super(MappingFormat.XML);
		this.parentXPath = parentXPath;
		namespaces = new HashSet<NameSpaceDefinition>();
	}

	@Override
	public void handle(TreeXMLMetadataEditor editor) {

		XPath metadataXPath = parentXPath;
		// The default definition is added on every call to handle, before the parent path is
		// walked.
		namespaces.add(NameSpaceDefinition.createDefault());

		// collect the namespaces declared along the parent path
		while (metadataXPath != null) {

			// Each step records the namespace URI and prefix of the current path level, then moves
			// to its parent until there is none.
			String parentPrefix = metadataXPath.getPrefix();
			String namespaceURI = metadataXPath.getName().getNamespaceURI();

			namespaces.add(new NameSpaceDefinition(namespaceURI, parentPrefix));
			metadataXPath = metadataXPath.getParentPath();
		}

		editor.getNameSpaceColumn().setEditingSupport(new NameSpaceEditingSupport(editor.getTreeViewer(), namespaces));
		editor.getNameSpaceColumn().setLabelProvider(new NameSpaceLabelProvider());

		editor.setNewNamespaceHandler(new IActionHandler() {

			@Override
			public void onActionPerform() {
				NewXMLNameSpacePresenter presenter = new NewXMLNameSpacePresenter();
				WidgetUtils utils = new WidgetUtils();
				EditorDialogPanel<NewXMLNameSpaceEditor> createEditorDialog = utils.createEditorDialog(NewXMLNameSpaceEditor.class, presenter, "New Namespace", "Create a new namespace");
				// The new definition is added only when the dialog is confirmed; cancelling leaves
				// the set unchanged.
				if(createEditorDialog.open() == Dialog.OK){
					NameSpaceDefinition newNameSpace = new NameSpaceDefinition(presenter.getNamespace(), presenter.getPrefix());
					namespaces.add(newNameSpace);
				}
			}
		});

		super.handle(editor);

	}

	public static class NameSpaceLabelProvider extends ColumnLabelProvider {

		@Override
		public String getText(Object element) {
			TreeMetadataElement e = (TreeMetadataElement) element;
			String prefix = e.getQname().getPrefix();

			// A blank prefix is shown as "default".
			return StringUtils.isBlank(prefix) ? "default" : prefix;
		}
	}

	public static class NameSpaceEditingSupport extends EditingSupport {

		private Set<NameSpaceDefinition> namespaces;

		public NameSpaceEditingSupport(ColumnViewer viewer, Set<NameSpaceDefinition> namespaces) {
			super(viewer);
			this.namespaces = namespaces;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {

			// The combo entries follow the set's iteration order; getValue and setValue rebuild
			// the array the same way, so an index keeps its meaning only while the set is
			// unchanged.
			NameSpaceDefinition[] declaredNameSpaces = namespaces.toArray(new NameSpaceDefinition[namespaces.size()]);

			String[] labels = new String[namespaces.size()];

			for (int i = 0; i < namespaces.size(); i++) {

				String prefix = declaredNameSpaces[i].getPrefix();
				labels[i] = StringUtils.isBlank(prefix) ? "default" : prefix;

			}

			ComboBoxCellEditor editor = new ComboBoxCellEditor((Composite) getViewer().getControl(), labels, SWT.BORDER | SWT.READ_ONLY);
			// Opens the list as soon as the cell is clicked.
			editor.setActivationStyle(ComboBoxCellEditor.DROP_DOWN_ON_MOUSE_ACTIVATION);
			return editor;

		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}

		@Override
		protected Object getValue(Object element) {
			TreeMetadataElement e = (TreeMetadataElement) element;
			QName qname = e.getQname();

			NameSpaceDefinition[] declaredNameSpaces = namespaces.toArray(new NameSpaceDefinition[namespaces.size()]);
			int index = 0;
			for (NameSpaceDefinition nameSpaceDefinition : declaredNameSpaces) {
				// Matching is by prefix only, so two namespaces that share a prefix resolve to the
				// first one found. A result of -1 leaves the combo unselected.
				if(nameSpaceDefinition.getPrefix().equals(qname.getPrefix())) {
					return index;
				}
				index ++;
			}

			return -1;
		}

		@Override
		protected void setValue(Object element, Object value) {

			Integer idx = (Integer) value;
			// A null or negative index, as when no entry was selected, leaves the element
			// unchanged.
			if (idx == null || idx < 0) {
				return;
			}
			TreeMetadataElement e = (TreeMetadataElement) element;
			NameSpaceDefinition[] declaredNameSpaces = namespaces.toArray(new NameSpaceDefinition[namespaces.size()]);

			NameSpaceDefinition nameSpaceDefinition = declaredNameSpaces[idx];
			String localPart = e.getName();
			// Keeps the element's local name and replaces only the namespace URI and prefix.
			e.setQname(new QName(nameSpaceDefinition.getNamespace(), localPart, nameSpaceDefinition.getPrefix()));
			// Refreshes the whole viewer rather than only this row.
			getViewer().refresh();
		}
	}

}
