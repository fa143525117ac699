/*
 * Lets the user pick a schema subtype for one XML element and rebuilds that element's tree
 * metadata from the chosen type. handle binds the editor's combo to the candidate types, and
 * onSave reads the selection and runs ChangeImplementationClassOperation in a progress dialog. The
 * operation generates metadata for the element's XPath from the selected type and collects every
 * descendant graph of the parent with the mappings attached to it. It then applies one compound
 * command: add the generated metadata, remove the element's current fields, remove those mappings.
 * handle must run before onSave, because only handle sets the editor.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.xml;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.DataMapperPreferences;
import com.garletia.mule.datamapper.ui.ErrorMessage;
import com.garletia.mule.datamapper.ui.IDialogEditorPresenter;
import com.garletia.mule.datamapper.ui.editor.metadata.commands.BulkAddTreeGraphMetadataCommand;
import com.garletia.mule.datamapper.ui.editor.metadata.commands.RemoveTreeFieldsCommand;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.DefaultTreeMetadataFactoryImpl;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.XMLTreeMetadataFactory;
import com.garletia.mule.datamapper.ui.editor.treeeditor.commands.RemoveMetadataAssociationCommand;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.MetadataFactory;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.graph.impl.MetadataXPathElement;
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

public class ChangeImplementationTypeForXmlElementPresenter implements IDialogEditorPresenter<ChangeImplementationTypeMetadataEditor> {

    private ChangeImplementationTypeMetadataEditor editor;
    private List<SchemaType> types;
    /**
     * The graph holding the element, passed in as the constructor's parent; its fields at
     * elementXPath are replaced and its descendant graphs are scanned for mappings.
     */
    private GraphMetadata metadata;
    private IMetadataAccessor<IMappingFormatProperties> metadataAccessor;
    private CommandStack commandStack;
    private EventBus bus;
    private SchemaGlobalElement[] globalElements;
    private IDataMapperFlow flow;
    /**
     * Chooses which side of each mapping getMetadata compares: the input side for Input, the
     * output side otherwise.
     */
    private MetadataType type;
    private MetadataXPathElement elementXPath;

    public ChangeImplementationTypeForXmlElementPresenter(CommandStack commandStack, EventBus bus, IDataMapperFlow flow, MetadataType type, IMetadataAccessor<IMappingFormatProperties> metadataAccessor, List<SchemaType> types, SchemaGlobalElement[] globalElements, GraphMetadata parent,
                                                          MetadataXPathElement elementXPath) {
        this.commandStack = commandStack;
        this.bus = bus;
        this.flow = flow;
        this.type = type;
        this.metadataAccessor = metadataAccessor;
        this.types = types;
        this.globalElements = globalElements;
        this.metadata = parent;
        this.elementXPath = elementXPath;
    }

    @Override
    public List<ErrorMessage> onSave() {
        // The editor field is null until handle has run, so calling onSave first fails here.
        ISelection selection = editor.getSubTypes().getSelection();
        if (selection.isEmpty()) {
            return Arrays.asList(new ErrorMessage("Select a type"));
        }
        IStructuredSelection structuredSelection = (IStructuredSelection) selection;
        // Only the first selected element is used; the combo's input holds only SchemaType values,
        // so the cast holds.
        SchemaType selectedType = (SchemaType) structuredSelection.getFirstElement();

        ChangeImplementationClassOperation schemaInitOperation = new ChangeImplementationClassOperation(selectedType);
        ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(Display.getDefault().getActiveShell());
        try {
            // Forking runs the operation off the UI thread, which is why it must reach the command
            // stack through syncExec; the second true lets the user cancel.
            progressDialog.run(true, true, schemaInitOperation);
        } catch (InvocationTargetException | InterruptedException e) {
            // Failed or cancelled: the dialog stays open and says why.
            return Arrays.asList(new ErrorMessage("The type was not changed: " + (e.getCause() == null ? e : e.getCause())));
        }
        // An empty error list reports success.
        return Collections.emptyList();
    }

    @Override
    public boolean onCancel() {
        return true;
    }

    @Override
    public void handle(ChangeImplementationTypeMetadataEditor editor) {
        this.editor = editor;
        // ArrayContentProvider turns each entry of the types list into one combo item, labelled by
        // SchemaTypeLabelProvider.
        this.editor.getSubTypes().setContentProvider(new ArrayContentProvider());
        this.editor.getSubTypes().setLabelProvider(new SchemaTypeLabelProvider());
        this.editor.getSubTypes().setInput(types);
    }

    private class ChangeImplementationClassOperation implements IRunnableWithProgress {

        private SchemaType selectedType;

        public ChangeImplementationClassOperation(SchemaType selectedType) {
            this.selectedType = selectedType;
        }

        @Override
        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
            // UNKNOWN gives an indeterminate progress bar, since the number of generation steps is
            // not known in advance.
            monitor.beginTask("Generating metadata...", IProgressMonitor.UNKNOWN);
            DefaultTreeMetadataFactoryImpl metadataFactory = new DefaultTreeMetadataFactoryImpl(new MetadataFactory());
            XMLTreeMetadataFactory xmlTreeMetadataFactory = new XMLTreeMetadataFactory(metadataFactory, DataMapperPreferences.getDefault());
            // The namespaces already declared across the whole graph are handed to the factory, so
            // the generated elements can reuse the same prefixes instead of getting new ones.
            Map<String, String> namesSpacesDeclared = TreeMetadataUtils.getNamesSpacesDeclared(metadataAccessor.getGraphMetadata());
            xmlTreeMetadataFactory.setUriToGeneratedPrefixesMap(namesSpacesDeclared);
            // Read before generateMetadata runs, so this list holds the fields the element has
            // now, which are the ones removed below.
            List<FieldMetadata> fields = TreeMetadataUtils.getFields(metadata, elementXPath.getXpath());
            List<GraphMetadata> generateMetadata = xmlTreeMetadataFactory.generateMetadata(metadata, elementXPath.getXpath(), selectedType, globalElements, monitor, null);
            CompoundCommand compoundCommand = new CompoundCommand();

            List<GraphMetadata> metadatasToRemove = new ArrayList<>();
            List<IMetadataAssociation> mappingsToRemove = new ArrayList<>();

            // Starts at the parent graph but collects only its descendants; mappings attached to
            // the parent itself are not collected.
            addChildrenElementToRemove(metadatasToRemove, mappingsToRemove, metadata);

            // The compound command runs its parts in this order and undoes them in reverse, so the
            // new metadata is in place before the old fields and mappings go.
            compoundCommand.add(new BulkAddTreeGraphMetadataCommand(metadataAccessor, bus, generateMetadata));
            for (FieldMetadata fieldMetadata : fields) {
                compoundCommand.add(new RemoveTreeFieldsCommand(fieldMetadata, bus));
            }

            for (IMetadataAssociation mapping : mappingsToRemove) {
                compoundCommand.add(new RemoveMetadataAssociationCommand(flow, mapping, bus));
            }

            // Executing on the command stack makes the whole change undoable as one step; on the UI
            // thread, where the command stack's listeners and the bus update the editor.
            Display.getDefault().syncExec(() -> commandStack.execute(compoundCommand));
            // Reached only if the command stack ran without throwing; any exception leaves through
            // run and reaches onSave as an InvocationTargetException.
            monitor.done();
        }

        /**
         * Depth-first walk: for each child, first its mappings, then the child itself, then its
         * own children. The recursion ends where getChildren returns an empty list.
         */
        protected void addChildrenElementToRemove(List<GraphMetadata> metadatasToRemove, List<IMetadataAssociation> mappingsToRemove, GraphMetadata parent) {
            List<GraphMetadata> graphToRemove = TreeMetadataUtils.getChildren(parent, metadataAccessor.getGraphMetadata());
            for (GraphMetadata graphMetadata : graphToRemove) {
                addChildrenMappings(mappingsToRemove, graphMetadata);
                metadatasToRemove.add(graphMetadata);
                addChildrenElementToRemove(metadatasToRemove, mappingsToRemove, graphMetadata);
            }
        }

        /**
         * Each call scans every mapping in the flow, so the walk costs about one full scan per
         * descendant graph.
         */
        protected void addChildrenMappings(List<IMetadataAssociation> mappingsToRemove, GraphMetadata graphMetadata) {
            List<IMetadataAssociation> mappings = flow.getMappings();
            for (IMetadataAssociation mapping : mappings) {
                if (getMetadata(mapping).equals(graphMetadata)) {
                    mappingsToRemove.add(mapping);
                }
            }
        }

        protected GraphMetadata getMetadata(IMetadataAssociation mapping) {
            // For example, with type Input a mapping is matched against the graph returned by
            // getInput; for any other type, getOutput is used.
            return type == MetadataType.Input ? mapping.getInput() : mapping.getOutput();
        }
    }

    private static class SchemaTypeLabelProvider extends LabelProvider {
        @Override
        public String getText(Object element) {
            SchemaType type = (SchemaType) element;
            // Shows only the local part of the type's qualified name, so two types with the same
            // local name in different namespaces look alike in the combo.
            return type.getName().getLocalPart();
        }
    }
}
