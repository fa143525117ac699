/*
 * Backs the dialog that replaces a repeating XML element's metadata with the structure of a chosen
 * schema subtype. handle fills the editor's viewer with the candidate types, and onSave runs
 * ChangeImplementationClassOperation for the selection under a progress dialog. The operation
 * builds a new list record at the old record's XPath, marked with the subtype's xsi type, and
 * generates its children with XMLTreeMetadataFactory. Then, in one compound command on the UI
 * thread, it adds the new records and removes the old record, its descendants and the mappings on
 * the configured side that reference them.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.xml;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.DataMapperPreferences;
import com.garletia.mule.datamapper.ui.ErrorMessage;
import com.garletia.mule.datamapper.ui.IDialogEditorPresenter;
import com.garletia.mule.datamapper.ui.editor.metadata.commands.BulkAddTreeGraphMetadataCommand;
import com.garletia.mule.datamapper.ui.editor.metadata.commands.BulkRemoveTreeGraphMetadataCommand;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.DefaultTreeMetadataFactoryImpl;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.XMLTreeMetadataFactory;
import com.garletia.mule.datamapper.ui.editor.treeeditor.commands.RemoveMetadataAssociationCommand;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.MetadataFactory;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.xmlbeans.SchemaGlobalElement;
import org.apache.xmlbeans.SchemaType;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Display;
import org.mule.tooling.utils.eventbus.EventBus;

public class ChangeImplementationTypeForListOfXmlPresenter
		implements
		IDialogEditorPresenter<ChangeImplementationTypeMetadataEditor> {

	private ChangeImplementationTypeMetadataEditor editor;
	private List<SchemaType> types;
	private GraphMetadata metadata;
	private IMetadataAccessor<IMappingFormatProperties> metadataAccessor;
	private CommandStack commandStack;
	private EventBus bus;
	private SchemaGlobalElement[] globalElements;
	private IDataMapperFlow flow;
	/**
	 * Input or Output; selects which end of each mapping is compared when collecting mappings to
	 * remove.
	 */
	private MetadataType type;

	public ChangeImplementationTypeForListOfXmlPresenter(CommandStack commandStack,
			EventBus bus,
			IDataMapperFlow flow,
			MetadataType type,
			IMetadataAccessor<IMappingFormatProperties> metadataAccessor,
			List<SchemaType> types,
			SchemaGlobalElement[] globalElements,
			GraphMetadata parent) {
		this.commandStack = commandStack;
		this.bus = bus;
		this.flow = flow;
		this.type = type;
		this.metadataAccessor = metadataAccessor;
		this.types = types;
		this.globalElements = globalElements;
		// The record being replaced, taken from the constructor's parent parameter.
		this.metadata = parent;
	}

	@Override
	public List<ErrorMessage> onSave() {
		// Relies on handle having already set the editor.
		ISelection selection = this.editor.getSubTypes().getSelection();
		if (selection.isEmpty()) {
			return Arrays.asList(new ErrorMessage("Select a type"));
		}
		IStructuredSelection structuredSelection = (IStructuredSelection) selection;
		// Only the first selected element is used.
		SchemaType selectedType = (SchemaType) structuredSelection.getFirstElement();
		ChangeImplementationClassOperation schemaInitOperation = new ChangeImplementationClassOperation(selectedType);
		ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(Display.getDefault().getActiveShell());
		try {
			// Forked and cancelable, so the operation runs off the UI thread; that is why it later
			// uses syncExec.
			progressDialog.run(true, true, schemaInitOperation);
		} catch (InvocationTargetException | InterruptedException e) {
			// Failed or cancelled: the dialog stays open and says why.
			return Arrays.asList(new ErrorMessage("The type was not changed: " + (e.getCause() == null ? e : e.getCause())));
		}

		// An empty list signals success.
		return Collections.emptyList();
	}

	@Override
	public boolean onCancel() {
		return true;
	}

	@Override
	public void handle(ChangeImplementationTypeMetadataEditor sourceTypeMetadataEditor) {
		this.editor = sourceTypeMetadataEditor;
		this.editor.getSubTypes().setContentProvider(new ArrayContentProvider());
		this.editor.getSubTypes().setLabelProvider(new SchemaTypeLabelProvider());
		this.editor.getSubTypes().setInput(this.types);
	}

	private class ChangeImplementationClassOperation implements IRunnableWithProgress {

		private SchemaType selectedType;

		public ChangeImplementationClassOperation(SchemaType selectedType) {
			this.selectedType = selectedType;
		}

		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException,
				InterruptedException {
			// Uses UNKNOWN because the number of types to walk is not known beforehand.
			monitor.beginTask("Generating metadata...",
					IProgressMonitor.UNKNOWN);
			DefaultTreeMetadataFactoryImpl metadataFactory = new DefaultTreeMetadataFactoryImpl(
					new MetadataFactory());
			XMLTreeMetadataFactory xmlTreeMetadataFactory = new XMLTreeMetadataFactory(
					metadataFactory, DataMapperPreferences.getDefault());
			// The new record takes the old one's parent and XPath, so it occupies the same place
			// in the tree.
			GraphMetadata parentMetadata = TreeMetadataUtils.getParent(metadata,
					metadataAccessor);
			XPath metadataXPath = TreeMetadataUtils.getMetadataXPath(metadata);
			Map<String, String> namesSpacesDeclared = TreeMetadataUtils
					.getNamesSpacesDeclared(metadataAccessor.getGraphMetadata());
			// Seeds the factory with the document's declared namespaces so generated children
			// reuse their prefixes; the overload called below does not reset the map, and new URIs
			// are added to this same map.
			xmlTreeMetadataFactory.setUriToGeneratedPrefixesMap(namesSpacesDeclared);
			GraphMetadata newMetadata = metadataFactory.createListMetadata(parentMetadata,
					metadataXPath.getParentPath(),
					metadataXPath.getNameWithPrefix());
			// The xsi type carries the chosen subtype, while the declared schema type is copied
			// from the old record.
			TreeMetadataUtils.setUseXSIType(newMetadata, this.selectedType.getName());
			TreeMetadataUtils.setSchemaType(newMetadata,
					TreeMetadataUtils.getSchemaType(metadata));
			List<GraphMetadata> generateMetadata = xmlTreeMetadataFactory.generateMetadata(
					newMetadata, this.selectedType, globalElements, monitor, null);
			// The factory's result excludes the record it was given, so it is added here.
			generateMetadata.add(newMetadata);
			// All changes form one command, so they undo together; nothing is modified before it
			// executes, so an earlier failure or cancellation leaves the model untouched.
			CompoundCommand compoundCommand = new CompoundCommand();
			compoundCommand
					.add(new BulkAddTreeGraphMetadataCommand(metadataAccessor, bus,
							generateMetadata));
			List<GraphMetadata> metadatasToRemove = new ArrayList<GraphMetadata>();
			List<IMetadataAssociation> mappingsToRemove = new ArrayList<IMetadataAssociation>();
			// Descendants are collected depth first, with the record itself added last, together
			// with the mappings touching each.
			addChildrenElementToRemove(metadatasToRemove, mappingsToRemove, metadata);
			metadatasToRemove.add(metadata);
			addChildrenMappings(mappingsToRemove, metadata);
			compoundCommand.add(new BulkRemoveTreeGraphMetadataCommand(metadataAccessor,
					bus, metadatasToRemove));
			for (IMetadataAssociation mapping : mappingsToRemove) {
				compoundCommand.add(new RemoveMetadataAssociationCommand(flow,
						mapping, bus));
			}
			// On the UI thread, where the command stack's listeners and the bus update the editor.
			Display.getDefault().syncExec(() -> commandStack.execute(compoundCommand));
			monitor.done();
		}

		/**
		 * Pre-order recursion: each child and its mappings are collected before that child's own
		 * children.
		 */
		protected void addChildrenElementToRemove(List<GraphMetadata> metadatasToRemove,
				List<IMetadataAssociation> mappingsToRemove,
				GraphMetadata parent) {
			List<GraphMetadata> graphToRemove = TreeMetadataUtils.getChildren(parent,
					metadataAccessor.getGraphMetadata());
			for (GraphMetadata graphMetadata : graphToRemove) {
				addChildrenMappings(mappingsToRemove, graphMetadata);
				metadatasToRemove.add(graphMetadata);
				addChildrenElementToRemove(metadatasToRemove, mappingsToRemove,
						graphMetadata);
			}

		}

		protected void addChildrenMappings(List<IMetadataAssociation> mappingsToRemove,
				GraphMetadata graphMetadata) {
			// Compares each mapping's configured side with the given record.
			List<IMetadataAssociation> mappings = flow.getMappings();
			for (IMetadataAssociation mapping : mappings) {
				if (getMetadata(mapping).equals(graphMetadata)) {
					mappingsToRemove.add(mapping);
				}
			}

		}

		protected GraphMetadata getMetadata(IMetadataAssociation mapping) {
			return type == MetadataType.Input ? mapping.getInput() : mapping.getOutput();
		}
	}

	private static class SchemaTypeLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			SchemaType type = (SchemaType) element;
			// Labels a type by its local name only, so types in different namespaces can look
			// alike.
			return type.getName().getLocalPart();
		}
	}

}
