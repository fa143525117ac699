/*
 * Binds the XML field editor to a FieldMetadata. handle walks the field's XPath chain to collect
 * namespace definitions into the combo, preselects the one whose prefix matches the field's own,
 * wires the add-namespace dialog and loads the CData flag. onSave checks that a namespace is
 * chosen, strips that prefix from the field name, and stores the QName and CData flag for callers
 * to read through getSelectedQName and isUseCData. handle must run before onSave, because onSave
 * reads the editor stored in handle.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.ErrorMessage;
import com.garletia.mule.datamapper.ui.IActionHandler;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.widget.EditorDialogPanel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.aldetec.util.string.StringUtils;

public class TreeXMLMetadataFieldEditorPresenter extends TreeMetadataFieldEditorPresenter<TreeXMLMetadataFieldEditor> {
	
	/**
	 * A HashSet, so the combo lists entries in hash iteration order rather than the order they
	 * were found.
	 */
	private Set<NameSpaceDefinition> declaredNameSpaces;
	private TreeXMLMetadataFieldEditor editor;
	private QName selectedQName;
	private boolean useCData = false;
	
	public TreeXMLMetadataFieldEditorPresenter(FieldMetadata field) {
		super(field, MappingFormat.XML);
	}

	@Override
	public void handle(TreeXMLMetadataFieldEditor editor) {
		// The editor is stored before super.handle runs, so getEditor already returns it during
		// the parent's setup.
		setEditor(editor);
		super.handle(editor);
		declaredNameSpaces = new HashSet<NameSpaceDefinition>();
		NameSpaceDefinition defaultNS = NameSpaceDefinition.createDefault();
		declaredNameSpaces.add(defaultNS);
		XPath xPath = TreeMetadataUtils.getFieldXPath(getField());
		/*
		 * Sets the logical parent for the current field, at the namespace level
		 */
		NameSpaceDefinition selectedNS = defaultNS;
		// Climbs from the field's own path through each parent path. Every level adds its prefix
		// and namespace URI, and function steps contribute a null URI.
		while (xPath != null) {
			String parentPrefix = xPath.getPrefix();
			/*
			 * Adds all the contextual namespaces.
			 */
			String namespaceURI = xPath.isFunction() ? null : xPath.getName().getNamespaceURI();
			NameSpaceDefinition ns = new NameSpaceDefinition(namespaceURI, parentPrefix);
			// The field's own prefix is compared at every level, and later matches overwrite
			// earlier ones. So for a field ns:x under ns:y, the selection ends on the definition
			// built from the outer ns:y level.
			if (ns.getPrefix() != null && ns.getPrefix().equals(TreeMetadataUtils.getFieldXPath(getField()).getPrefix())) {
				selectedNS = ns;
			}
			declaredNameSpaces.add(ns);
			xPath = xPath.getParentPath();
		}
		editor.getNamespaceUri().setLabelProvider(new LabelProvider() {
			
			@Override
			public String getText(Object element) {
				NameSpaceDefinition nameSpaceDefinition = (NameSpaceDefinition) element;
				// A blank prefix shows as "default"; otherwise the label is prefix=uri, for
				// example p=urn:a.
				return StringUtils.isBlank(nameSpaceDefinition.getPrefix()) ? "default" : nameSpaceDefinition.getPrefix() + "=" + nameSpaceDefinition.getNamespace();
			}
		});
		editor.getNamespaceUri().setContentProvider(new ArrayContentProvider());
		editor.getNamespaceUri().setInput(declaredNameSpaces);
		
		editor.setNewNamespaceHandler(new IActionHandler(){

			@Override
			public void onActionPerform() {
				NewXMLNameSpacePresenter presenter = new NewXMLNameSpacePresenter();
				WidgetUtils widgetUtils = new WidgetUtils();
				EditorDialogPanel<NewXMLNameSpaceEditor> createEditorDialog = widgetUtils.createEditorDialog(NewXMLNameSpaceEditor.class, presenter, "New Namespace", "Create a new namespace");
				int result = createEditorDialog.open();
				// A result of 0 is taken as confirmation; any other result leaves the list
				// unchanged.
				if (result == 0) {
					NameSpaceDefinition newNameSpace = new NameSpaceDefinition(presenter.getNamespace(), presenter.getPrefix());
					declaredNameSpaces.add(newNameSpace);
					// Resetting the input and refreshing lets the viewer show the newly added
					// definition before it is selected.
					getEditor().getNamespaceUri().setInput(declaredNameSpaces);
					getEditor().getNamespaceUri().refresh();
					getEditor().getNamespaceUri().setSelection(new StructuredSelection(newNameSpace));
				}
			}
		});
		// Passing true also scrolls the preselected namespace into view.
		editor.getNamespaceUri().setSelection(new StructuredSelection(selectedNS), true);
		getEditor().getUseCData().setSelection(TreeMetadataUtils.isUseCData(getField()));
	}
	
	@Override
	public String getLabel() {
		String label = super.getLabel();
		// Drops everything up to the first colon, so "ns:order" becomes "order". A label with no
		// colon, or one starting with a colon, is returned unchanged.
		int indexOf = label.indexOf(":");
		if (indexOf > 0) {
			label = label.substring(indexOf+1);
		}
		return label;
	}
	
	@Override
	public List<ErrorMessage> onSave() {
		List<ErrorMessage> onSave = super.onSave();
		StructuredSelection selection = (StructuredSelection)editor.getNamespaceUri().getSelection();
		// With no selection, this single message is returned in place of the list from
		// super.onSave.
		if (selection.isEmpty()) {
			return Arrays.asList(new ErrorMessage("Select a namespace"));
		}
		NameSpaceDefinition selectedNS = (NameSpaceDefinition)selection.getFirstElement();
		String name = getName();
		String prefix = selectedNS.getPrefix();
		// Only a non-blank prefix is stripped, and only when the name carries it. For example,
		// prefix "ns" turns "ns:item" into "item", while "item" stays as it is.
		if (!StringUtils.isBlank(prefix)) {
			if (getName().startsWith(prefix + ":")) {
				name = name.substring((prefix+":").length());
			} 
		} 
		setSelectedQName(new QName(selectedNS.getNamespace(), name, prefix));
		// The flag is captured only on save; before onSave runs, isUseCData reports false.
		useCData = getEditor().getUseCData().getSelection();
		return onSave;
	}
	
	public boolean isUseCData() {
		return useCData;
	}
	
	public void setEditor(TreeXMLMetadataFieldEditor editor) {
		this.editor = editor;
	}
	
	public TreeXMLMetadataFieldEditor getEditor() {
		return editor;
	}
	
	public void setSelectedQName(QName selectedQName) {
		this.selectedQName = selectedQName;
	}
	
	public QName getSelectedQName() {
		return selectedQName;
	}
}
