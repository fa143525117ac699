/*
 * Drives the XML add-element editor. handle collects the namespaces already in scope for the new
 * element, shows them in the editor's namespace combo and installs the handler that opens a
 * new-namespace dialog. onSave moves the new element's QName into the chosen namespace. The
 * namespace set is shared between the combo input, the dialog callback and the selection that
 * onSave reads. handle must run before onSave, because onSave reads the combo that handle filled.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.ErrorMessage;
import com.garletia.mule.datamapper.ui.IActionHandler;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.graph.format.MetadataFieldTypeFactory;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.widget.EditorDialogPanel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.aldetec.util.string.StringUtils;

public class AddXMLTreeMetadataElementPresenter extends AddTreeMetadataElementPresenter<AddXMLTreeMetadataElementEditor> {

	/**
	 * Holds the namespaces offered in the combo; as a HashSet it merges duplicates only as far as
	 * NameSpaceDefinition's equality allows.
	 */
	private Set<NameSpaceDefinition> declaredNameSpaces;

	public AddXMLTreeMetadataElementPresenter(GraphMetadata parentMetadata) {
		super(parentMetadata, true, MappingFormat.XML);
	}

	public void handle(AddXMLTreeMetadataElementEditor editor) {
		super.handle(editor);
		// Rebuilt on each handle call, starting with the default definition.
		declaredNameSpaces = new HashSet<NameSpaceDefinition>();
		declaredNameSpaces.add(NameSpaceDefinition.createDefault());
		GraphMetadata parentMetadata = getParentMetadata();
		// Walks from the parent's XPath up through getParentPath until null, adding each level's
		// URI and prefix. For example, a parent ns1:b nested in ns0:a adds the pair for ns1 and
		// the pair for ns0.
		for (XPath metadataXPath = TreeMetadataUtils.getMetadataXPath(
				parentMetadata); metadataXPath != null; metadataXPath = metadataXPath.getParentPath()) {
			String parentPrefix = metadataXPath.getPrefix();
			String namespaceURI = metadataXPath.getName().getNamespaceURI();
			declaredNameSpaces.add(new NameSpaceDefinition(namespaceURI, parentPrefix));
		}

		editor.getNamespaceUri().setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				NameSpaceDefinition nameSpaceDefinition = (NameSpaceDefinition) element;
				// A blank prefix is shown as default; otherwise the label is prefix=uri, so prefix
				// ns1 with URI urn:x shows as ns1=urn:x.
				return StringUtils.isBlank(nameSpaceDefinition.getPrefix()) ? "default" : nameSpaceDefinition
						.getPrefix() + "=" + nameSpaceDefinition.getNamespace();
			}
		});
		editor.getNamespaceUri().setContentProvider(new ArrayContentProvider());
		editor.getNamespaceUri().setInput(declaredNameSpaces);
		editor.setNewNamespaceHandler(new IActionHandler() {
			@Override
			public void onActionPerform() {
				NewXMLNameSpacePresenter presenter = new NewXMLNameSpacePresenter();
				EditorDialogPanel<NewXMLNameSpaceEditor> createEditorDialog = new WidgetUtils()
						.createEditorDialog(NewXMLNameSpaceEditor.class, presenter,
								"New Namespace", "Create a new namespace");
				// Only an OK close adds the namespace; cancelling leaves the set and the current
				// selection unchanged.
				if (createEditorDialog.open() == Window.OK) {
					NameSpaceDefinition newNameSpace = new NameSpaceDefinition(presenter.getNamespace(),
							presenter.getPrefix());
					declaredNameSpaces.add(newNameSpace);
					// Sets the same set as input again and refreshes, so the viewer shows the
					// element just added; then the new entry is selected.
					getEditor().getNamespaceUri().setInput(declaredNameSpaces);
					getEditor().getNamespaceUri().refresh();
					getEditor().getNamespaceUri().setSelection(new StructuredSelection(newNameSpace));
				}
			}
		});
		// Selects a newly created default definition, which matches the entry in the set only
		// through NameSpaceDefinition's equality.
		editor.getNamespaceUri().setSelection(new StructuredSelection(NameSpaceDefinition.createDefault()));
	}

	protected TreeXMLMetadataEditorPresenter handleTreeMetadataEditor(AddXMLTreeMetadataElementEditor editor) {
		// Gives the tree presenter the parent's XPath as context; the cast relies on
		// createTreeMetadataEditor having installed a TreeXMLMetadataEditor.
		TreeXMLMetadataEditorPresenter treeXMLMetadataEditorPresenter = new TreeXMLMetadataEditorPresenter(
				TreeMetadataUtils.getMetadataXPath(getParentMetadata()));
		treeXMLMetadataEditorPresenter.handle((TreeXMLMetadataEditor) editor.getTreeMetadataEditor());
		return treeXMLMetadataEditorPresenter;
	}

	@Override
	protected QName getName(String argName) {
		// Spaces become underscores, so "order line" gives local part order_line; no namespace is
		// set here, because onSave adds it.
		String xmlIdentifier = argName.replace(" ", "_");
		return new QName(xmlIdentifier);
	}

	@Override
	public List<? extends IMetadataType> getSupportedTypes() {
		return MetadataFieldTypeFactory.getAllSimpleTypes();
	}

	@Override
	public List<ErrorMessage> onSave() {
		List<ErrorMessage> errors = super.onSave();
		// The namespace is applied only when base validation passed and something is selected;
		// otherwise the QName from getName keeps no namespace.
		if (errors.isEmpty() && !getEditor().getNamespaceUri().getSelection().isEmpty()) {
			IStructuredSelection selection = (IStructuredSelection) getEditor().getNamespaceUri().getSelection();
			NameSpaceDefinition namespace = (NameSpaceDefinition) selection.getFirstElement();
			QName qname = super.getNewElement().getQname();
			// Keeps the local part and takes the URI and prefix from the selected definition.
			super.getNewElement().setQname(
					new QName(namespace.getNamespace(), qname.getLocalPart(), namespace.getPrefix()));
		}
		return errors;
	}

}
